/*
 * Drives a home-screen widget that shows one contract's balance and name, with a refresh icon, a
 * themed background and offline or sign-in states. onUpdate runs updateAppWidget for each id,
 * which restores the widget's saved model (loadModelDataFromPref), caches and styles it
 * (setFromSettings), then fetches contract details after a short timer and writes the result back
 * to preferences. onReceive sorts incoming broadcasts into four cases: unlock refreshes, pushed
 * balances, taps that open the contract in MainActivity, and update requests that also ask the
 * server for a fresh balance. The static fields updateOnly, pushBalance and widgetBalance carry
 * state from onReceive and the EventBus handler into later updateAppWidget calls.
 */
package by.pribevia.mybeltelecom.widgets.single_contract;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import by.pribevia.mybeltelecom.App;
import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.activities.MainActivity;
import by.pribevia.mybeltelecom.activities.SplashActivity;
import by.pribevia.mybeltelecom.data.UserStorage;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.Contract;
import by.pribevia.mybeltelecom.rest.models.WidgetModelData;
import by.pribevia.mybeltelecom.rest.models.response.ContractDetailsResponse;
import by.pribevia.mybeltelecom.rest.models.response.StatusResponse;
import by.pribevia.mybeltelecom.rest.models.response.UpdateBalanceModel;
import by.pribevia.mybeltelecom.utils.Utils;
import by.pribevia.mybeltelecom.widgets.AppWidgetAlarmTest;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;


public class SingleAppWidget extends AppWidgetProvider {

    /**
     * Action given to AppWidgetAlarmTest in both onEnabled and onDisabled, so stopping refers to
     * the alarm that was started.
     */
    public static final String ACTION_AUTO_UPDATE_SINGLE = "ACTION_AUTO_UPDATE_SINGLE";
    /**
     * Milliseconds the Observable.timer in updateAppWidget waits before the contract-details
     * request is enqueued.
     */
    public static final long TIME_DELAY = 500;

    /**
     * Request id shared by startAlarm and stopAlarm; both calls must use the same value to address
     * one alarm.
     */
    private final int ALARM_ID = 1113;

    /**
     * Boolean extra; when true, the next updateAppWidget call for a cached contract hides the
     * spinner and returns without a network request.
     */
    public static final String PUSH_UPDATE_FOR_WIDGET_SINGLE = "PUSH_UPDATE_FOR_WIDGET_SINGLE";
    /**
     * String extra holding a balance; onReceive stores it in pushBalance and updateAppWidget shows
     * it instead of fetching.
     */
    public static final String PUSH_UPDATE_FOR_WIDGET_SINGLE_BALANCE = "PUSH_UPDATE_FOR_WIDGET_SINGLE_BALANCE";
    /**
     * Extra carried by the balance-tap broadcast from setOpenContract and forwarded unchanged to
     * MainActivity.
     */
    public static final String EXTRA_WIDGET_ID_CONTRACT = "EXTRA_WIDGET_ID_CONTRACT";
    public static final String EXTRA_WIDGET_IS_PHONE_ONLY = "EXTRA_WIDGET_IS_PHONE_ONLY";
    public static final String IS_DELETED = "IS_DELETED";

    /**
     * Overwritten by every onReceive that gets past the unlock check; updateAppWidget resets it to
     * false after using it, so it skips one fetch.
     */
    private static boolean updateOnly;

    /**
     * Never null: onReceive replaces a missing extra with "", and an empty value means no pushed
     * balance is pending.
     */
    private static String pushBalance = "";

    /**
     * Instance copy of the id being handled; the static helpers take the id as a parameter instead
     * of reading this field.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Chooses one of three states (offline, no token, signed in) and toggles the matching
     * containers; only the signed-in path with a cached contract may start a network fetch. The
     * early returns for a pushed balance or updateOnly skip the visibility and text settings at
     * the end.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_single_balance_app);

        // Spinner is shown and pushed at once so the user sees feedback before the slower work
        // below.
        rv.setViewVisibility(R.id.progressBarSingle, View.VISIBLE);
        rv.setViewVisibility(R.id.imgWidgetSingleUpdate, View.GONE);

        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
        setProgressStatus(rv, appWidgetId, appWidgetManager, true);
        // Hides the spinner after 2.5 s whatever the fetch does; new Handler() binds to the looper
        // of the calling thread.
        new Handler().postDelayed(() -> setProgressStatus(rv, appWidgetId, appWidgetManager, false), 2500);

        UserStorage userStorage = UserStorage.getInstance(context);
        int lnrSingleBalance = View.VISIBLE;
        int txtWidgetTariffSingle = View.VISIBLE;
        int frmNoConnectionSingle = View.GONE;
        int frmAuthorizationSingle = View.GONE;

        String token = userStorage.getToken();
        if (!Utils.isOnlineForWidget(context)) {
            lnrSingleBalance = View.GONE;
            txtWidgetTariffSingle = View.GONE;
            frmNoConnectionSingle = View.VISIBLE;
            // Offline case schedules an extra, earlier hide at 1.5 s in addition to the 2.5 s one
            // above.
            new Handler().postDelayed(() -> setProgressStatus(rv, appWidgetId, appWidgetManager, false), 1500);
        } else if (TextUtils.isEmpty(token)) {
            frmAuthorizationSingle = View.VISIBLE;
            lnrSingleBalance = View.GONE;
            txtWidgetTariffSingle = View.GONE;
            // Request code 0 and flags 0 mean every widget in this state shares the same
            // PendingIntent to SplashActivity.
            Intent intent2 = new Intent(context, SplashActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent2, 0);
            rv.setOnClickPendingIntent(R.id.frmAuthorizationSingle, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
            setProgressStatus(rv, appWidgetId, appWidgetManager, false);
        } else if (!TextUtils.isEmpty(UserStorage.getInstance().getToken())) {
             // The configure activity's model wins; preferences are only used when it is null or
             // has an empty contract id.
             WidgetModelData loadData = loadModelDataFromPref(context, appWidgetId, SingleAppWidgetConfigureActivity.loadWidgetModelData(context, appWidgetId));

            setFromSettings(rv, loadData, context);
            // setFromSettings has just stored loadData under its contract id, so this check passes
            // whenever that id is non-empty.
            if (widgetBalance != null && widgetBalance.size() != 0 && !loadData.getIdContract().isEmpty() && widgetBalance.get(Integer.parseInt(loadData.getIdContract())) != null && widgetBalance.get(Integer.parseInt(loadData.getIdContract())).getIdContract() != null && !widgetBalance.get(Integer.parseInt(loadData.getIdContract())).getIdContract().isEmpty()) {

                // A pushed balance is saved and shown with a partial update, then the method
                // returns; pushBalance stays set until the next onReceive without the extra clears
                // it.
                if (!pushBalance.isEmpty()) {
                    SingleAppWidgetConfigureActivity.updateSingleBalancePref(context, appWidgetId, pushBalance);
                    rv.setTextViewText(R.id.txtWidgetBalanceSingle, pushBalance);
                    rv.setViewVisibility(R.id.txtWidgetBalanceSingleBYN, View.VISIBLE);
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
                    return;
                }

                // Consumes the one-shot flag so only this call skips the fetch.
                if (updateOnly) {
                    updateOnly = false;
                    setProgressStatus(rv, appWidgetId, appWidgetManager, false);
                    return;
                }

                final String idContract = widgetBalance.get(Integer.parseInt(loadData.getIdContract())).getIdContract();

                // The timer emits once after TIME_DELAY on RxJava's computation scheduler; map
                // calls getTransactionDetailsSingle, which only enqueues the request. The actual
                // result is applied in the REST callback, and the subscriber callbacks here just
                // log.
                io.reactivex.Observable.timer(TIME_DELAY, TimeUnit.MILLISECONDS)
                        .map(aLong -> getTransactionDetailsSingle(rv, context, appWidgetId, appWidgetManager, idContract, loadData))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnError(throwable -> throwable.printStackTrace())
                        .subscribe(o -> System.out.println("onNext should never be printed!"),
                                throwable -> throwable.printStackTrace(),
                                () -> System.out.println("onComplete should never be printed!"));
             } else {
                setProgressStatus(rv, appWidgetId, appWidgetManager, false);
            }
        } else {
            setProgressStatus(rv, appWidgetId, appWidgetManager, false);
        }

        // Re-binds the refresh tap for every branch that reaches this point, since the full update
        // below replaces the earlier bindings.
        setSingleHeaderData(rv, context, appWidgetId);

        rv.setViewVisibility(R.id.lnrSingleBalance, lnrSingleBalance);
        rv.setViewVisibility(R.id.txtWidgetTariffSingle, txtWidgetTariffSingle);
        rv.setViewVisibility(R.id.frmNoConnectionSingle, frmNoConnectionSingle);
        rv.setViewVisibility(R.id.frmAuthorizationSingle, frmAuthorizationSingle);
        // Both messages are looked up by key in the app's local strings each time.
        rv.setTextViewText(R.id.txtNoAuthorization, AppKt.getLocalData().getStringForLayoutByKey("mobile.auth.only.widget"));
        rv.setTextViewText(R.id.txtNoConnectionSingle, AppKt.getLocalData().getStringForLayoutByKey("mobile.connection_problems.only.widget"));

        // Full update: the widget takes every setting accumulated in rv, unlike the partial
        // updates earlier, which only change the listed views.
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Spinner and refresh icon are kept mutually exclusive. The change is stored in the shared rv,
     * so later full updates keep it, and it is also pushed at once as a partial update.
     */
    static void setProgressStatus(RemoteViews rv, int appWidgetId, AppWidgetManager appWidgetManager, boolean isVisible) {
        if (isVisible) {
            rv.setViewVisibility(R.id.progressBarSingle, View.VISIBLE);
            rv.setViewVisibility(R.id.imgWidgetSingleUpdate, View.GONE);
        } else {
            rv.setViewVisibility(R.id.progressBarSingle, View.GONE);
            rv.setViewVisibility(R.id.imgWidgetSingleUpdate, View.VISIBLE);
        }
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
    }

    /**
     * Returns the given model if it has a contract id. Otherwise it builds one from four
     * preference strings keyed by prefix plus widget id, e.g. PREF_PREFIX_ID + 42 for widget 42.
     * If any string is missing, or an exception occurs, the given model (possibly null) is
     * returned unchanged.
     */
    static WidgetModelData loadModelDataFromPref(Context context, int appWidgetId, WidgetModelData widgetModelData) {
        try {
            String idContract;
            String tariffNamePref;
            String balancePref;
            String style;
            WidgetModelData loadData = widgetModelData;
            if (loadData == null || loadData.getIdContract().isEmpty()) {
                SharedPreferences prefs = context.getSharedPreferences(SingleAppWidgetConfigureActivity.PREFS_NAME, 0);
                idContract = prefs.getString(SingleAppWidgetConfigureActivity.PREF_PREFIX_ID + appWidgetId, null);
                tariffNamePref = prefs.getString(SingleAppWidgetConfigureActivity.PREF_SINGLE_NAME + appWidgetId, null);
                balancePref = prefs.getString(SingleAppWidgetConfigureActivity.PREF_SINGLE_BALANCE + appWidgetId, null);
                style = prefs.getString(SingleAppWidgetConfigureActivity.PREF_SINGLE_STYLE + appWidgetId, null);
            } else {
                return loadData;
            }
            if (idContract == null || tariffNamePref == null || balancePref == null || style == null) {
                return loadData;
            }

            // The widget id is stored as a string; onReceive and the event handler parse it back
            // with Integer.parseInt.
            loadData = new WidgetModelData(String.valueOf(appWidgetId), idContract, tariffNamePref, balancePref, style);
            return loadData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return widgetModelData;
    }

    /**
     * Static background resource shared by all widgets; a style outside "0"–"2" leaves it
     * unchanged, so the previous call's background is reused.
     */
    private static int lnrBack = 0;

    /**
     * Caches loadData, sets balance and name texts, then picks icons, logo, background and text
     * colour from the style code. With an empty contract id it does nothing at all.
     */
    private static void setFromSettings(RemoteViews rv, WidgetModelData loadData, Context context) {
        if (loadData.getIdContract().isEmpty()) {
            return;
        }
        // Keyed by contract id, so two widgets showing the same contract share one entry, holding
        // the model of the last widget styled.
        widgetBalance.put(Integer.parseInt(loadData.getIdContract()), loadData);
        rv.setTextViewText(R.id.txtWidgetBalanceSingle, loadData.getBalanceContract());
        rv.setTextViewText(R.id.txtWidgetTariffSingle, loadData.getNameContract());

        setTextSize(loadData.getBalanceContract(), rv);


        int logoBTK;
        int imgWidgetSingleUpdate = 0;
        int txtColorSingle = 0;
        int imgNoAuthorization = 0;
        int imgNoConnectionSingle = 0;

        String style = loadData.getStyle();
        switch (style) {
            case "0":
                imgWidgetSingleUpdate = R.drawable.ic_widget_update_white;
                lnrBack = R.drawable.shape_widget_black;
                logoBTK = R.drawable.btk_logo_white;
                txtColorSingle = Color.WHITE;
                imgNoConnectionSingle = R.drawable.ic_widget_no_connection_w;
                imgNoAuthorization = R.drawable.ic_widget_autorize_w;
                break;
            case "1":
                imgWidgetSingleUpdate = R.drawable.ic_widget_update_black;
                lnrBack = R.drawable.shape_widget_gray;
                logoBTK = R.drawable.btk_logo_gray;
                txtColorSingle = Color.BLACK;
                imgNoConnectionSingle = R.drawable.ic_widget_no_connection;
                imgNoAuthorization = R.drawable.ic_widget_autorize;
                break;
            case "2":
                imgWidgetSingleUpdate = R.drawable.ic_widget_update_blue;
                lnrBack = R.drawable.shape_widget_white;
                logoBTK = R.drawable.btk_logo_blue;
                txtColorSingle = Color.BLACK;
                imgNoConnectionSingle = R.drawable.ic_widget_no_connection_blue;
                imgNoAuthorization = R.drawable.ic_widget_autorize_blue;
                break;
            default:
                // Only the logo is set here; the other resource ids stay 0 and the text colour
                // stays 0 (transparent).
                logoBTK = 0;
                break;
        }
        try {
            // A negative balance such as "-3.50" switches to the red theme; "12.40" keeps the
            // style's theme. A non-number such as "" throws, which is caught, so the style's theme
            // stands.
            float parsedLoadDataBalance = Float.parseFloat(loadData.getBalanceContract());
            if (parsedLoadDataBalance < 0) {
                // negative balance: red background with white text and icons
                lnrBack = R.drawable.shape_widget_red;
                txtColorSingle = Color.WHITE;
                logoBTK = R.drawable.btk_logo_white;
                imgWidgetSingleUpdate = R.drawable.ic_widget_update_white;
                imgNoAuthorization = R.drawable.ic_widget_autorize_w;
                imgNoConnectionSingle = R.drawable.ic_widget_no_connection_w;
            }
        } catch (NumberFormatException e) {
            e.getMessage();
        }
        // setInt calls the named view setter by reflection with the chosen resource id.
        rv.setInt(R.id.mainContainerWidgetSingle, "setBackgroundResource", lnrBack);
        rv.setInt(R.id.imgWidgetSingleUpdate, "setImageResource", imgWidgetSingleUpdate);
        rv.setInt(R.id.btkLogoSingle, "setImageResource", logoBTK);
        rv.setInt(R.id.imgNoAuthorization, "setImageResource", imgNoAuthorization);
        rv.setInt(R.id.imgNoConnectionSingle, "setImageResource", imgNoConnectionSingle);
        rv.setTextColor(R.id.txtWidgetBalanceSingle, txtColorSingle);
        rv.setTextColor(R.id.txtWidgetBalanceSingleBYN, txtColorSingle);
        rv.setTextColor(R.id.txtWidgetTariffSingle, txtColorSingle);
        rv.setTextColor(R.id.txtNoConnectionSingle, txtColorSingle);
        rv.setTextColor(R.id.txtNoAuthorization, txtColorSingle);
    }

    /**
     * Font size depends only on string length: "12.4" (4) gets 16dip, "12.40" gets 15, "123.45"
     * gets 14, and "-1234.56" (8) gets 12.
     */
    private static void setTextSize(final String balance, RemoteViews rv) {
        if (balance.length() <= 4) {
            rv.setTextViewTextSize(R.id.txtWidgetBalanceSingle, TypedValue.COMPLEX_UNIT_DIP, 16);
        } else if (balance.length() == 5) {
            rv.setTextViewTextSize(R.id.txtWidgetBalanceSingle, TypedValue.COMPLEX_UNIT_DIP, 15);
        } else if (balance.length() == 6) {
            rv.setTextViewTextSize(R.id.txtWidgetBalanceSingle, TypedValue.COMPLEX_UNIT_DIP, 14);
        } else {
            rv.setTextViewTextSize(R.id.txtWidgetBalanceSingle, TypedValue.COMPLEX_UNIT_DIP, 12);
        }
    }

    /**
     * Enqueues the contract-details call and returns a placeholder Object at once so the Rx map
     * has a value. With an empty id nothing is requested and the spinner is left to the delayed
     * hides in updateAppWidget.
     */
    private static Object getTransactionDetailsSingle(final RemoteViews rv, final Context context, final int appWidgetId, final AppWidgetManager appWidgetManager, final String idContract, final WidgetModelData loadData) {
        if (!idContract.isEmpty()) {
             RestFactory.Companion.enqueue(RestFactory.Companion.getInstance().getClient().getContractDetails(idContract), new RestFactory.CallbackResponse<ContractDetailsResponse>() {
                @Override
                public void result(ContractDetailsResponse response) {
                    // The spinner is hidden before the null check, so even an empty response
                    // restores the refresh icon.
                    setProgressStatus(rv, appWidgetId, appWidgetManager, false);
                    if (response != null && response.getContract() != null) {
                        Contract contract = response.getContract();
                        // A null balance becomes "", which setFromSettings cannot parse, so the
                        // widget keeps its style colours.
                        String balance = contract.getBalance() == null ? "" : contract.getBalance().toString();
                        String nameContract;
                        try {
                            rv.setTextViewText(R.id.txtWidgetBalanceSingle, balance);
                            rv.setTextViewText(R.id.txtWidgetBalanceSingleBYN, " р");
                            rv.setViewVisibility(R.id.txtWidgetBalanceSingleBYN, View.VISIBLE);
                            rv.setViewVisibility(R.id.layoutLoading, View.VISIBLE);

                            nameContract = contract.defineContractName();

                            // Balance and name are persisted so loadModelDataFromPref can rebuild
                            // this model later.
                            SingleAppWidgetConfigureActivity.updateSingleBalancePref(context, appWidgetId, balance);
                            SingleAppWidgetConfigureActivity.updateSingleContractNamePref(context, appWidgetId, nameContract);

                            rv.setTextViewText(R.id.txtWidgetTariffSingle, nameContract);
                            loadData.setBalanceContract(balance);
                            // Re-run with the fresh balance so the red theme and font size follow
                            // the new value and the cache entry is refreshed.
                            setFromSettings(rv, loadData, context);
                            // A contract with no applications is flagged as phone-only;
                            // MainActivity receives this flag through setOpenContract.
                            boolean isOnlyPhoneContract = contract.getApplications().isEmpty();
                            setOpenContract(rv, context, appWidgetId, idContract, isOnlyPhoneContract);
                            // Removes any whole-widget tap, such as the configure-activity intent
                            // set in onDeleted, leaving only the balance-text tap.
                            rv.setOnClickPendingIntent(R.id.mainContainerWidgetSingle, null);
                        } catch (Exception e) {
                            // Any exception while filling views is swallowed, and the update below
                            // still sends whatever was set before it.
                            e.getMessage();
                        }
                        appWidgetManager.updateAppWidget(appWidgetId, rv);
                    }
                }

                @Override
                public void onDeleted() {
                    rv.setTextViewText(R.id.txtWidgetBalanceSingle, AppKt.getLocalData().getStringForLayoutByKey("mobile.single_widget_deleted"));
                    rv.setViewVisibility(R.id.txtWidgetBalanceSingleBYN, View.GONE);
                    rv.setViewVisibility(R.id.layoutLoading, View.GONE);

                    SingleAppWidgetConfigureActivity.updateSingleBalancePref(context, appWidgetId, AppKt.getLocalData().getStringForLayoutByKey("mobile.single_widget_deleted"));

                    Intent intent = new Intent(context, SingleAppWidgetConfigureActivity.class)
                            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    PendingIntent appWidgetPendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    rv.setOnClickPendingIntent(R.id.mainContainerWidgetSingle, appWidgetPendingIntent);
                    rv.setOnClickPendingIntent(R.id.txtWidgetBalanceSingle, appWidgetPendingIntent);
                    appWidgetManager.updateAppWidget(appWidgetId, rv);
                }
            }, context, true);
        }
        return new Object();
    }

    /**
     * Process-wide cache from contract id to widget model; setFromSettings fills it,
     * updateAppWidget, onReceive and onMessageEventUpdateBalance read it.
     */
    private static SparseArray<WidgetModelData> widgetBalance = new SparseArray<>();

    /**
     * Tapping the refresh icon sends an explicit APPWIDGET_UPDATE broadcast for this one id. The
     * base onReceive turns it into onUpdate, and it also triggers the forced-refresh loop in
     * onReceive. Request code appWidgetId keeps one PendingIntent per widget.
     */
    private static void setSingleHeaderData(RemoteViews rv, Context context, int appWidgetId) {
        int[] idSingleWidget = new int[1];
        idSingleWidget[0] = appWidgetId;
        Intent intent = new Intent(context, SingleAppWidget.class)
                .setAction("android.appwidget.action.APPWIDGET_UPDATE");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idSingleWidget);
        PendingIntent pendingIntentUpdateSingle = PendingIntent.getBroadcast(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.imgWidgetSingleUpdate, pendingIntentUpdateSingle);
    }

    private static void setOpenContract(RemoteViews rv, Context context, int appWidgetId, String idContract, boolean isOnlyPhoneContract) {
        int[] idSingleWidget = new int[1];
        idSingleWidget[0] = appWidgetId;
        // No action is set; onReceive relies on the null action to tell this tap from the refresh
        // broadcast, which also differs in action, so the two PendingIntents with the same request
        // code stay distinct.
        Intent intent = new Intent(context, SingleAppWidget.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idSingleWidget);
        intent.putExtra(EXTRA_WIDGET_ID_CONTRACT, idContract);
        intent.putExtra(EXTRA_WIDGET_IS_PHONE_ONLY, isOnlyPhoneContract);

        PendingIntent pendingIntentOpenContract = PendingIntent.getBroadcast(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.txtWidgetBalanceSingle, pendingIntentOpenContract);
    }

    @Override
    public void onEnabled(Context context) {
        // Start the periodic update alarm when the first widget is created
        new AppWidgetAlarmTest(context.getApplicationContext()).startAlarm(SingleAppWidget.class, ACTION_AUTO_UPDATE_SINGLE, ALARM_ID);

    }

    @Override
    public void onDisabled(Context context) {
        // Stop the periodic update alarm when no widgets remain
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
        int[] appWidgetIds = mgr.getAppWidgetIds(thisAppWidget);
        // The alarm is stopped only if the manager reports no remaining instances of this
        // provider.
        if (appWidgetIds.length == 0) {
            new AppWidgetAlarmTest(context.getApplicationContext()).stopAlarm(SingleAppWidget.class, ACTION_AUTO_UPDATE_SINGLE, ALARM_ID);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            // Writes the instance field as well as passing the id, so onReceive's later read sees
            // the last id handled here.
            appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unlocking the device refreshes every single-contract widget through Utils when any
        // widgets are installed. The return happens before the extras are read, so updateOnly and
        // pushBalance keep their previous values.
        if (Utils.widgetsInstalled(context) != 0 && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            Utils.updateWidgetsSingleContract(context);
            super.onReceive(context, intent);
            return;
        }
        // Every other broadcast overwrites the flag; an absent extra gives false.
        updateOnly = intent.getBooleanExtra(PUSH_UPDATE_FOR_WIDGET_SINGLE, false);

        pushBalance = intent.getStringExtra(PUSH_UPDATE_FOR_WIDGET_SINGLE_BALANCE);
        if (pushBalance == null) {
            pushBalance = "";
        } else {
            // With a pushed balance, only the base dispatch runs; the contract-opening and
            // forced-refresh steps below are skipped.
            super.onReceive(context, intent);
            return;
        }

        String idContract = intent.getStringExtra(SingleAppWidget.EXTRA_WIDGET_ID_CONTRACT);
        boolean phoneContractOnly = intent.getBooleanExtra(SingleAppWidget.EXTRA_WIDGET_IS_PHONE_ONLY, false);
        // Only the balance-tap broadcast from setOpenContract carries a contract id with no
        // action.
        if (idContract != null && intent.getAction() == null) {
            Intent intent2 = new Intent(context, MainActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.putExtra(EXTRA_WIDGET_ID_CONTRACT, idContract);
            intent2.putExtra(EXTRA_WIDGET_IS_PHONE_ONLY, phoneContractOnly);

            context.startActivity(intent2);
            return;
        }
        // The base class dispatches standard widget actions, e.g. APPWIDGET_UPDATE to onUpdate,
        // before the steps below.
        super.onReceive(context, intent);
        handler = new Handler(Looper.getMainLooper());
        // Only the first instance to get here registers; the static reference blocks further
        // registrations until onDeleted clears it.
        if (eventSubscriber == null) {
            eventSubscriber = this;
            EventBus.getDefault().register(this);
        }
        int[] appWidgetIdArray = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        // Uses just the first id and treats 0 as missing. For every cached contract whose model
        // belongs to that widget, a server-side balance refresh is requested and its response is
        // ignored.
        if (appWidgetIdArray != null && appWidgetIdArray.length != 0 && appWidgetIdArray[0] != 0) {
            appWidgetId = appWidgetIdArray[0];
            for (int i = 0; i < widgetBalance.size(); i++) {
                final int key = widgetBalance.keyAt(i);
                if (Integer.parseInt(widgetBalance.valueAt(i).getAppWidgetId()) == appWidgetId) {
                    RestFactory.Companion.enqueue(RestFactory.Companion.getInstance().getClient().forceUpdateBalance(String.valueOf(key)), new RestFactory.CallbackResponse<StatusResponse>() {
                        @Override
                        public void result(StatusResponse response) {
                        }
                    }, context, true);
                }
            }
        }
    }


    /**
     * Main-looper handler that onMessageEventUpdateBalance uses to delay updates; onReceive
     * assigns it before registering, so the subscribed instance always has one.
     */
    private Handler handler;

    private static SingleAppWidget eventSubscriber;


    /**
     * Sticky, so an UpdateBalanceModel posted before registration is still delivered on the main
     * thread. The event's id is matched against cached contract ids, and only a changed balance
     * schedules an update. Example: cached "10.00" and event balance 8.5 give "8.5", which
     * differs, so an update is posted.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEventUpdateBalance(UpdateBalanceModel model) {
        final int key = Integer.parseInt(model.getId());
        for (int i = 0; i < widgetBalance.size(); i++) {
            final WidgetModelData widgetModelData = widgetBalance.valueAt(i);

            int curKey = widgetBalance.keyAt(i);

            if (curKey == key) {
                final String idContract = widgetBalance.get(curKey).getIdContract();
                final String balanceContract = widgetBalance.get(curKey).getBalanceContract();


                if (model.getId().equals(idContract) && !model.getBalance().toString().equals(balanceContract)) {
                    final String balance = model.getBalance().toString();

                    // Clears every pending post on this handler, including those for other
                    // widgets, so within 500 ms only the latest change is applied.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> Utils.updateWidgetsSingleUpdateViewsOnly(App.instance, balance, Integer.parseInt(widgetModelData.getAppWidgetId())), 500);

                    // The sticky event is removed only after a change was scheduled; an unchanged
                    // balance leaves it to be delivered again on a later registration.
                    EventBus.getDefault().removeStickyEvent(model);
                }
            }
        }
    }

    /**
     * Removes each widget's stored preferences and unregisters the registered subscriber from EventBus.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Removes the preferences stored for each deleted widget id.
            SingleAppWidgetConfigureActivity.deleteTitlePref(context, appWidgetId);
        }
        // Deleting any widget unregisters the shared subscriber; the next broadcast that passes
        // onReceive's early returns registers an instance again.
        if (EventBus.getDefault() != null && eventSubscriber != null) {
            EventBus.getDefault().unregister(eventSubscriber);
            eventSubscriber = null;
        }

    }
}
