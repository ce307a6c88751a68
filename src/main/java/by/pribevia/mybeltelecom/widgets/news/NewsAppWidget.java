/*
 * Shows a scrolling list of news items in a home-screen widget, fetched through the app's REST
 * client using the user's saved news filter. updateWidget starts the request. Its callback
 * preloads each item's first image, then after a delay attaches the list adapter, the row click
 * template and the header, and posts the items as a sticky UpdateNewsEvent. The list reaches
 * NewsRemoteViewsService as a JSON intent extra, which NewsRemoteViewFactory parses and later
 * replaces from that event. When offline, only the no-connection panel is shown; an empty result
 * swaps in a tappable loading layout that opens SplashActivity.
 */
package by.pribevia.mybeltelecom.widgets.news;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.activities.SplashActivity;
import by.pribevia.mybeltelecom.data.UserStorage;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.NewsItem;
import by.pribevia.mybeltelecom.rest.models.response.PaginationResponse;
import by.pribevia.mybeltelecom.utils.NewsFilterHelper;
import by.pribevia.mybeltelecom.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Implementation of App Widget functionality.
 */
public class NewsAppWidget extends AppWidgetProvider {

    public static final String TAG = "NewsAppWidget";

    public static final String NEWS_SCREEN = "NEWS_SCREEN";
    public static final String ACTION_AUTO_UPDATE_NEWS = "AUTO_UPDATE";
    public static final String NEWS_LIST_DATA = "NEWS_LIST_DATA";
    private final int ALARM_ID = 1112;

    public NewsAppWidget() {
    }

    /**
     * Called per widget ID from onUpdate. remoteViews is captured by the callback and reused after
     * the fetch, so settings made on it here carry over into the later push.
     */
    public static void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        try {
            final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_news_app);
            if (Utils.isOnlineForWidget(context)) {
                RestFactory.CallbackResponse<PaginationResponse<NewsItem>> callBack = new RestFactory.CallbackResponse<PaginationResponse<NewsItem>>() {

                    @Override
                    public void result(PaginationResponse<NewsItem> result) {
                        // A null or empty data list is treated as no news, and the whole widget
                        // layout is replaced by the loading layout.
                        if (result.getData() != null && !result.getData().isEmpty()) {

                            // Preload images into the cache before the list is rendered
                            for (NewsItem newsItem : result.getData()) {
                                if (newsItem.getImages() != null && !newsItem.getImages().isEmpty()) {
                                    // Only the first image of each item is requested, which is the
                                    // one getViewAt in NewsRemoteViewFactory displays.
                                    ImageLoader.getInstance().loadImage(newsItem.getImages().get(0).getSrc(), new SimpleImageLoadingListener());
                                }
                            }
                            // Waits 5000 ms on the main thread before rendering, giving the image
                            // loads started above time to run. The adapter, click template and
                            // header are set on the views before the views are pushed.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                setList(remoteViews, context, appWidgetId, result.getData());
                                setListClick(remoteViews, context, appWidgetId);
                                setHeaderData(remoteViews, context, appWidgetId);
                                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                                // Tells the host the list data changed, so the factory's
                                // collection is read again after the new adapter intent is
                                // attached.
                                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listViewNews);
                                UpdateNewsEvent updateEvent = new UpdateNewsEvent(result.getData());
                                // Posted sticky so that a NewsRemoteViewFactory registering in
                                // onCreate after this post still receives the latest list; the
                                // factory removes the event once it has copied it.
                                EventBus.getDefault().postSticky(updateEvent);
                            }, 5000);
                        } else {
                            emptyView(context, appWidgetManager, appWidgetId);
                        }
                    }
                };
                // When the ACTIONS filter has entries, the request passes only the matched
                // locations plus true, then returns at once. That skips the visibility changes and
                // the immediate push below, so the widget is redrawn only by the callback.
                if (!UserStorage.getInstance().getNewsFilter().get("ACTIONS").isEmpty()) {
                    RestFactory.Companion.enqueue(RestFactory.Companion.getInstance().getClient().getNews(0, NewsFilterHelper.INSTANCE.matchData(UserStorage.getInstance().getNewsFilter().get("LOCATIONS"), NewsFilterHelper.locations), true), callBack, context, true);
                    return;
                }
                // Reached only when ACTIONS is empty, so the last argument evaluates to false
                // here. Locations and themes are each mapped through NewsFilterHelper.matchData.
                RestFactory.Companion.enqueue(RestFactory.Companion.getInstance().getClient().getNews(0, NewsFilterHelper.INSTANCE.matchData(UserStorage.getInstance().getNewsFilter().get("LOCATIONS"), NewsFilterHelper.locations), NewsFilterHelper.INSTANCE.matchData(UserStorage.getInstance().getNewsFilter().get("THEMES"), NewsFilterHelper.themesMatcher), !UserStorage.getInstance().getNewsFilter().get("ACTIONS").isEmpty()), callBack, context, true);
                remoteViews.setViewVisibility(R.id.listViewNews, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.frmNoConnectionNews, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.listViewNews, View.GONE);
                remoteViews.setViewVisibility(R.id.frmNoConnectionNews, View.VISIBLE);
            }
            // Pushes the current visibility state now, before the asynchronous callback delivers
            // the list.
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } catch (Exception ex) {
            // Any exception is printed, and the widget keeps whatever was last pushed.
            ex.printStackTrace();
        }

    }

    /**
     * Replaces the widget's whole layout, not just the list, so a later successful update must
     * push widget_news_app again, which the callback does.
     */
    private static void emptyView(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews loadingView = new RemoteViews(context.getPackageName(), R.layout.item_loading_view_widget);
        // Request code 1 keeps this activity PendingIntent apart from the code-0 row template in
        // setListClick.
        loadingView.setOnClickPendingIntent(R.id.loadImageViewWidget,
                PendingIntent.getActivity(context, 1, new Intent(context, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), 0));
        appWidgetManager.updateAppWidget(appWidgetId, loadingView);
    }

    /**
     * The list is serialized to JSON with the same date pattern that NewsRemoteViewFactory parses
     * with, so changing one side alone breaks reading date fields from the extra.
     */
    static void setList(RemoteViews remoteViews, Context context, int appWidgetId, ArrayList<NewsItem> list) {

        Intent intent = new Intent(context, NewsRemoteViewsService.class);
        GsonBuilder gsonb = new GsonBuilder();
        gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss");
        Gson gson = gsonb.create();
        String js = gson.toJson(list);
        intent.putExtra(NEWS_LIST_DATA, js);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        remoteViews.setRemoteAdapter(R.id.listViewNews, intent);
    }

    static void setListClick(RemoteViews remoteViews, Context context, int appWidgetId) {
        // One activity template serves all rows. Each row's fill-in intent from getViewAt adds its
        // NewsItem under NEWS_SCREEN, and FLAG_UPDATE_CURRENT lets repeated calls update the
        // existing PendingIntent.
        remoteViews.setPendingIntentTemplate(R.id.listViewNews,
                PendingIntent.getActivity(context, 0, new Intent(context, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK), PendingIntent.FLAG_UPDATE_CURRENT));


    }

    static void setHeaderData(RemoteViews remoteViews, Context context, int appWidgetId) {
        // Tapping refresh broadcasts the standard update action for this widget ID only, which
        // super.onReceive routes to onUpdate. Using the widget ID as the request code keeps each
        // widget's PendingIntent distinct, because extras alone do not tell PendingIntents apart.
        int[] appWidgetIds = {appWidgetId};
        Intent intent = new Intent(context, NewsAppWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        remoteViews.setOnClickPendingIntent(R.id.refreshNews, PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Header and offline texts come from the app's localized string store by key, not from
        // Android resources.
        remoteViews.setTextViewText(R.id.labelNews, AppKt.getLocalData().getStringForLayoutByKey("ios.menu_news"));
        remoteViews.setTextViewText(R.id.txtNoConnectionNews, AppKt.getLocalData().getStringForLayoutByKey("mobile.connection_problems.only.widget"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // On USER_PRESENT, sent when the device is unlocked, the news widgets are refreshed, but
        // only if Utils.widgetsInstalled returns nonzero. Every action, including the refresh
        // broadcast, is still passed to super.onReceive.
        if (Utils.widgetsInstalled(context) != 0) {
            if (intent.getAction() != null && intent.getAction().equals("android.intent.action.USER_PRESENT")) {
                Utils.updateWidgetsNews(context);
            }
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
