/*
 * Home-screen widget provider that shows the user's contracts as a list, or else a no-connection
 * or sign-in panel. Each update builds one RemoteViews, shows a spinner and picks a panel from the
 * network state and the saved token. When signed in, it waits 500 ms and fetches the first
 * contracts page over REST. A non-empty result is serialized into the list adapter intent that
 * ContractsRemoteViewFactory reads, and is also posted as a sticky UpdateContractsEvent. An empty
 * result swaps the whole widget for a loading layout. A broadcast carrying the CONTRACTS flag
 * skips the fetch and only tells the list to redraw.
 */
package by.pribevia.mybeltelecom.widgets.contracts;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.activities.SplashActivity;
import by.pribevia.mybeltelecom.data.UserStorage;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.Contract;
import by.pribevia.mybeltelecom.rest.models.response.PaginationResponse;
import by.pribevia.mybeltelecom.utils.Utils;

import com.google.gson.GsonBuilder;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class ContractsAppWidget extends AppWidgetProvider {
    public static final String TAG = "ContractsAppWidget";
    private static final String CLICK_UPDATE = "CLICK_UPDATE";
    public static final String PUSH_UPDATE_FOR_VIEW = "CONTRACTS";
    public static final String CONTRACTS_LIST_DATA = "CONTRACTS_LIST_DATA";
    /**
     * Extra key used both for the boolean redraw-only flag read in onReceive and, in the factory,
     * for the Contract put into each row's fill-in intent.
     */
    public static final String CONTRACTS = "CONTRACTS";
    /**
     * Delay in milliseconds before the contracts request starts.
     */
    public static final long TIME_DELAY = 500L;

    /**
     * Set from the current broadcast in onReceive and read by updateWidget during the same
     * dispatch. It is cleared once used, so the next update fetches again.
     */
    private boolean updateOnly = false;

    /**
     * Created without a looper, so it binds to the thread that builds the provider. Delayed
     * spinner resets are posted here with the RemoteViews as token, which lets the empty-result
     * path cancel them.
     */
    private final Handler progressHandler = new Handler();

    @Override
    public void onReceive(Context context, Intent intent) {

        // An unlock with widgets present refreshes every widget. Any other broadcast only records
        // the redraw-only flag before the base class dispatches it, for example to onUpdate.
        if(Utils.widgetsInstalled(context) != 0 && intent.getAction()!= null && intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
            //unlock device
            Utils.updateWidgets(context);
        } else{
            updateOnly = intent.getBooleanExtra(CONTRACTS, false);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each widget id is refreshed separately and gets its own RemoteViews.
        for (final int id :appWidgetIds) {
            updateWidget(context, appWidgetManager, id);
        }
    }

    /**
     * Sets the bar INVISIBLE rather than GONE and does not push. The change reaches the widget
     * only with a later updateAppWidget on the same views.
     */
    void showHideView(RemoteViews views) {
        views.setViewVisibility(R.id.progressBar, View.INVISIBLE);
        views.setViewVisibility(R.id.imgUpdate, View.VISIBLE);
    }

    void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int id) {

        try {
            final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_contracts_app);

            // The spinner shows at once and is forced off after 2.5 s unless the empty view
            // replaces the widget first. That delayed push also sends everything else set on
            // views by then.
            setProgressStatus(views, id, appWidgetManager, true);

            progressHandler.postAtTime(() -> setProgressStatus(views, id, appWidgetManager, false), views,
                    SystemClock.uptimeMillis() + 2500);

            final String currentSavedToken = UserStorage.getInstance(context).getToken();

            int listVisibility = View.GONE;
            int noConnectionVisibility = View.GONE;
            int noAuthVisibility = View.GONE;

            // Exactly one frame ends up visible: offline shows no-connection, online without a
            // token shows sign-in, and online with a token shows the list.
            if (Utils.isOnlineForWidget(context)) {

                if (TextUtils.isEmpty(currentSavedToken)) {
                    // Without a saved token, tapping the sign-in frame opens SplashActivity in a
                    // new task. The spinner is hidden at once instead of waiting for the delayed
                    // reset.
                    views.setOnClickPendingIntent(R.id.frmAuthorization, PendingIntent.getActivity(context,
                            0, new Intent(context, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
                    appWidgetManager.updateAppWidget(id, views);
                    setProgressStatus(views, id, appWidgetManager, false);
                    noAuthVisibility = View.VISIBLE;

                } else {
                    listVisibility = View.VISIBLE;

                    if(!TextUtils.isEmpty(UserStorage.getInstance().getToken())) {

                        // A redraw-only broadcast skips the network call and has the rows rebuilt
                        // from the factory's current list. The early return also skips
                        // setHeaderData, the frame visibilities and the final push below.
                        if (updateOnly) {
                            updateOnly = false;
                            setProgressStatus(views, id, appWidgetManager, false);
                            appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.listView);
                            return;
                        }

                        // Observable.timer emits on RxJava's computation scheduler, so the map
                        // step, which starts the REST call, runs off the main thread after
                        // TIME_DELAY. observeOn only moves the subscriber callbacks.
                        Observable.timer(TIME_DELAY, TimeUnit.MILLISECONDS)
                                .map(aLong -> getTransactionDetails(views, context, id, appWidgetManager))
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnError(Throwable::printStackTrace)
                                .subscribe(result -> System.out.println("onNext should never be printed!"), Throwable::printStackTrace,
                                        () -> System.out.println("onComplete should never be printed!"));
                    } else {
                        // If the second token lookup comes back empty, the widget is replaced by
                        // the loading layout, which opens SplashActivity when tapped.
                        emptyView(context, appWidgetManager, id);
                        setProgressStatus(views, id, appWidgetManager, false);
                    }

                }
            } else {
                // Offline, the spinner is turned off after 1.5 s on a fresh handler, earlier than
                // the 2.5 s fallback.
                new Handler().postDelayed(() -> setProgressStatus(views, id, appWidgetManager, false), 1500);
                noConnectionVisibility = View.VISIBLE;
                listVisibility = View.GONE;
            }
            setHeaderData(views, context, id);

            views.setViewVisibility(R.id.listView, listVisibility);
            views.setViewVisibility(R.id.frmNoConnection, noConnectionVisibility);
            views.setViewVisibility(R.id.frmAuthorization, noAuthVisibility);

            // for translation
            views.setTextViewText(R.id.txtNoAuthorization, AppKt.getLocalData().getStringForLayoutByKey("mobile.auth.only.widget"));
            views.setTextViewText(R.id.txtNoConnectionBalance, AppKt.getLocalData().getStringForLayoutByKey("mobile.connection_problems.only.widget"));

            // Pushes the frame visibilities, the localized texts and the refresh click set above
            // in one update.
            appWidgetManager.updateAppWidget(id, views);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts the request for page 1 of the contracts and returns a new placeholder Object for the
     * map step. All widget changes happen inside the callback.
     */
    private Object getTransactionDetails(final RemoteViews rv, final Context context, final int appWidgetId, final AppWidgetManager appWidgetManager )  {

       RestFactory.Companion.enqueue(RestFactory.Companion.getInstance().getClient().getContractsWidget(1),
                new RestFactory.CallbackResponse<PaginationResponse<Contract>>() {
                    @Override
                    public void result(PaginationResponse<Contract> contracts) {

                        // For non-empty data, the adapter and row-click template go on the same
                        // views the spinner uses. The list is posted sticky, so a factory that
                        // registers later still receives it. Then the spinner is hidden, the views
                        // are pushed and the list is told to reload.
                        if(contracts.getData() != null && !contracts.getData().isEmpty()) {
                            setList(rv, context, appWidgetId, contracts.getData());
                            setListClick(rv, context, appWidgetId);
                            UpdateContractsEvent updateContractsEvent = new UpdateContractsEvent(contracts.getData());
                            EventBus.getDefault().postSticky(updateContractsEvent);
                            setProgressStatus(rv, appWidgetId, appWidgetManager, false);
                            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.listView);
                            showHideView(rv);
                        } else {
                            // For null or empty data, the pending 2.5 s reset, posted with rv as
                            // its token, is cancelled. Otherwise its push of rv would put the list
                            // layout back over the loading layout.
                            progressHandler.removeCallbacksAndMessages(rv);
                            ContractsAppWidget.this.emptyView(context, appWidgetManager, appWidgetId);
                        }
                    }
                }, context, false);
        return new Object();
    }

    /**
     * show=true makes the spinner visible and hides the refresh icon; show=false does the reverse.
     * Every call pushes the whole views object to the widget.
     */
    private void setProgressStatus(RemoteViews updateViews, int id, AppWidgetManager appWidgetManager, boolean show) {
        if (show) {
            updateViews.setViewVisibility(R.id.progressBar, View.VISIBLE);
            updateViews.setViewVisibility(R.id.imgUpdate, View.GONE);
        } else {
            updateViews.setViewVisibility(R.id.progressBar, View.GONE);
            updateViews.setViewVisibility(R.id.imgUpdate, View.VISIBLE);
        }
        appWidgetManager.updateAppWidget(id, updateViews);
    }

    /**
     * Replaces the widget's layout with the loading item layout; tapping its image opens
     * SplashActivity in a new task.
     */
    private void emptyView(Context context, AppWidgetManager appWidgetManager, int id) {
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.item_loading_view_widget);
            views.setOnClickPendingIntent(R.id.loadImageViewWidget, PendingIntent.getActivity(context, 0,
                    new Intent(context, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
            appWidgetManager.updateAppWidget(id, views);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    void setList(RemoteViews rv, Context context, int appWidgetId, ArrayList<Contract> contractArrayList) {
        // The contracts travel as a JSON string extra, which ContractsRemoteViewFactory parses in
        // its constructor with the same date pattern. The widget id goes along under appWidgetId,
        // which the factory reads back.
        Intent adapter = new Intent(context, ContractRemoteViewsService.class);
        adapter.putExtra(CONTRACTS_LIST_DATA, new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss").create().toJson(contractArrayList));
        adapter.putExtra("date", new Date().toString());
        adapter.putExtra("appWidgetId", appWidgetId);
        rv.setRemoteAdapter(R.id.listView, adapter);
    }

    void setListClick(RemoteViews rv, Context context, int appWidgetId) {
        // Each row's fill-in intent is merged into this template, so a row tap opens
        // SplashActivity as the root of a freshly cleared task.
        Intent clickIntent = new Intent(context, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT means every widget shares this one
        // PendingIntent.
        PendingIntent clickPI = PendingIntent.getActivity(context,0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        rv.setPendingIntentTemplate(R.id.listView, clickPI);
    }

    void setHeaderData(RemoteViews rv, Context context, int appWidgetId) {

        int[] appWidgetIds = new int[] { appWidgetId };
        // Using the widget id as the request code gives each widget its own PendingIntent. That
        // way FLAG_UPDATE_CURRENT for one widget does not overwrite another widget's id extra.
        Intent intent = new Intent(context, ContractsAppWidget.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // the refresh button re-sends the update broadcast for this widget
        rv.setOnClickPendingIntent(R.id.refreshContract, PendingIntent .getBroadcast(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Builds a broadcast to this provider class with the given action. Request code 0 means calls
     * with the same action share, and update, one PendingIntent.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
