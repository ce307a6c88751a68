/*
 * Handles incoming Firebase push messages according to their data "type" field. News, promo and
 * maintenance pushes become a system notification that opens MainActivity with the news item.
 * While App.isVisible is true, every other type is ignored; otherwise it is turned into an
 * EventBus event, some parsed from JSON with the shared Gson instance, for screens to react to.
 * Any exception during handling is caught and printed in onMessageReceived, so a malformed push is
 * dropped without stopping the service.
 */
package by.pribevia.mybeltelecom.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import by.pribevia.mybeltelecom.App;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.activities.MainActivity;
import by.pribevia.mybeltelecom.data.UserStorage;
import by.pribevia.mybeltelecom.data.eventbus.AddContractEvent;
import by.pribevia.mybeltelecom.data.eventbus.AddRemoveOptions;
import by.pribevia.mybeltelecom.data.eventbus.ChatMessageEvent;
import by.pribevia.mybeltelecom.data.eventbus.CloseChatEvent;
import by.pribevia.mybeltelecom.data.eventbus.DeleteContractEvent;
import by.pribevia.mybeltelecom.data.eventbus.NotificationEvent;
import by.pribevia.mybeltelecom.rest.models.NewsItem;
import by.pribevia.mybeltelecom.rest.models.PaymentDataPush;
import by.pribevia.mybeltelecom.rest.models.response.UpdateBalanceModel;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.greenrobot.eventbus.EventBus;

public class MBTMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MBTMessagingService";
    /**
     * Shared parser for the JSON embedded in data fields; date values in them must use this
     * pattern, year-month-day then 24-hour time, separated by a space.
     */
    private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        try {
            showNotification(remoteMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showNotification(RemoteMessage remoteMessage) {

        // Type matching is case-insensitive in almost every branch; a missing type matches no
        // branch, so the message is ignored.
        String type = remoteMessage.getData().get("type");
        if ("news".equalsIgnoreCase(type) || "promo".equalsIgnoreCase(type)
                || "maintenance".equalsIgnoreCase(type)) {
            // Only the id comes from the push; the other NewsItem fields stay at their defaults.
            NewsItem news = new NewsItem();
            news.setId(remoteMessage.getData().get("id"));

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("NEWS_SCREEN", news);

            sendNotification(intent, remoteMessage);
        }else if (App.isVisible){
            return;
        } else if ("DeleteContract".equalsIgnoreCase(type)) {
            DeleteContractEvent contractEvent = new DeleteContractEvent(remoteMessage.getData().get("id"),
                    type, remoteMessage.getData().get("status"));
            EventBus.getDefault().post(contractEvent);
        } else if ("AddContractByLogin".equalsIgnoreCase(type)) {
            AddContractEvent contractEvent = gson.fromJson(remoteMessage.getData().get("contract"), AddContractEvent.class);
            // Status "error" in any case marks the event as failed; any other status, including
            // none, counts as success.
            contractEvent.setError("error".equalsIgnoreCase(remoteMessage.getData().get("status")));

            // Errors go out as a normal event only when UserStorage already has an instance.
            // Non-errors, and errors without one, are posted sticky so a later subscriber still
            // gets them, but only if a subscriber for this class is registered right now.
            if(contractEvent.isError() && UserStorage.getInstance() != null) {
                EventBus.getDefault().post(contractEvent);
            } else if(EventBus.getDefault().hasSubscriberForEvent(contractEvent.getClass())) {
                EventBus.getDefault().postSticky(contractEvent);
            }
        } else if ("Unblock".equalsIgnoreCase(type)) {
            // The third argument is true only for status "success"; the event is posted whatever
            // the status.
            AddRemoveOptions remoteOptions = new AddRemoveOptions(remoteMessage.getData().get("application_id"),
                    remoteMessage.getData().get("contract_id"),
                    "success".equalsIgnoreCase(remoteMessage.getData().get("status")));
            EventBus.getDefault().post(remoteOptions);
            String status = remoteMessage.getData().get("status");
            // Inside this branch the type is always Unblock, so this comes down to the status not
            // being success. In that case the push's notification title and body are forwarded as
            // an in-app event, provided the push carried a notification part.
            if (!("Unblock".equalsIgnoreCase(type) && "success".equalsIgnoreCase(status))) {
                if (remoteMessage.getNotification() != null) {
                    NotificationEvent notificationEvent = new NotificationEvent(remoteMessage.getNotification().getTitle(),
                            remoteMessage.getNotification().getBody());
                    EventBus.getDefault().post(notificationEvent);
                }
            }
        } else if ("ProcessAssistOrder".equalsIgnoreCase(type)) {
            PaymentDataPush paymentDataPush = gson.fromJson(remoteMessage.getData().get("transaction_details"), PaymentDataPush.class);
            // Posted sticky, so a subscriber that registers after the push arrives still receives
            // the latest payment result.
            EventBus.getDefault().postSticky(paymentDataPush);
        } else if ("ticket_answers".equalsIgnoreCase(type) &&
                remoteMessage.getData().get("status").equals("success")) {
            // Ticket answers and tickets are handled only when the status equals "success"
            // exactly, case-sensitive unlike the other checks; the instance field holds the JSON.
            ChatMessageEvent chatMessageEvent = gson.fromJson(remoteMessage.getData().get("instance"),
                    ChatMessageEvent.class);
            EventBus.getDefault().post(chatMessageEvent);
        } else if ("tickets".equalsIgnoreCase(type) &&
                remoteMessage.getData().get("status").equals("success")) {
            // Reads the same instance field, parsed here as a chat-closing event.
            CloseChatEvent closeChatEvent = gson.fromJson(remoteMessage.getData().get("instance"),
                    CloseChatEvent.class);
            EventBus.getDefault().post(closeChatEvent);
        } else if ("UpdateBalance".equalsIgnoreCase(type)) {
            UpdateBalanceModel model = gson.fromJson(remoteMessage.getData().get("contract"),
                    UpdateBalanceModel.class);

            // Gson returns null when the contract field is absent, so nothing is posted; the
            // sticky post keeps the latest balance for subscribers that register later.
            if(model != null) {
                try {
                    EventBus.getDefault().postSticky(model);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendNotification(Intent intent, RemoteMessage remoteMessage) {

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every push and
        // replaces its extras with this push's news item.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. Creating a channel that already exists keeps the
        // user's settings for it, so repeating this on every push leaves user changes in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // This id must match the one given to the builder below, or the notification is not
            // shown on O and later.
            NotificationChannel channel = new NotificationChannel("my_channel_01", "my_channel",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("This is my channel");
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            // Uses the Android vibration pattern format: alternating off and on durations in
            // milliseconds, starting with a delay.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setShowBadge(false);

            if(notificationManager != null) notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "my_channel_01")
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentInfo(this.getString(R.string.app_name))
                .setContentIntent(pendingIntent);

        // This is the same builder object under another name, so text set through it ends up in
        // the built notification.
        NotificationCompat.Builder builderText = notificationBuilder;

        // A data-only push has no notification part, so it yields a notification without title or
        // text.
        if (remoteMessage.getNotification() != null) {
            builderText.setContentTitle(remoteMessage.getNotification().getTitle());
            builderText.setContentText(remoteMessage.getNotification().getBody());
            builderText.setStyle(new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(remoteMessage.getNotification().getTitle())
                    .bigText(remoteMessage.getNotification().getBody()));
        }

        // Both branches set the same icon; only Lollipop and later also get the accent color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
            notificationBuilder.setColor(getResources().getColor(R.color.colorAccent));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        }

        if(notificationManager != null) {
            // The id is fixed, so each new news notification replaces the previous one instead of
            // stacking.
            notificationManager.notify(234, notificationBuilder.build());
        }
    }
}
