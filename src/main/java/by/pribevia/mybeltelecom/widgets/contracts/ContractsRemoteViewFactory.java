/*
 * Supplies the row views for the contracts list widget, from a list parsed out of the adapter
 * intent's JSON extra. Once onCreate registers it with EventBus, a sticky UpdateContractsEvent
 * refills the whole list. A sticky UpdateBalanceModel patches one contract's login, balance or
 * termination value and schedules a debounced redraw request. getCount, getViewAt and both event
 * handlers are synchronized on the factory, so a list refill cannot interleave with reading the
 * list. Each row shows a title, a subtitle, a balance split into whole and fraction parts, a
 * balance icon, and a fill-in intent that carries the contract.
 */
package by.pribevia.mybeltelecom.widgets.contracts;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.rest.models.Application;
import by.pribevia.mybeltelecom.rest.models.Contract;
import by.pribevia.mybeltelecom.rest.models.response.UpdateBalanceModel;
import by.pribevia.mybeltelecom.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContractsRemoteViewFactory implements RemoteViewsService.RemoteViewsFactory {
    private static String TAG = "ContractsRemoteViewFactory";
    private Context context;
    private ArrayList<Contract> contractArrayList;
    private SimpleDateFormat sdf;
    private int widgetID;
    private Handler handler;
    /**
     * Asks Utils to redraw the widgets. It is posted with a delay on the main-looper handler so
     * that bursts of balance updates collapse into one request.
     */
    private Runnable task = new Runnable() {
        public void run() {
            Utils.updateWidgetsUpdateViewsOnly(context);
        }
    };

    public ContractsRemoteViewFactory(Context context, Intent intent) {
        this.context = context;
        String contractStr = intent.getStringExtra(ContractsAppWidget.CONTRACTS_LIST_DATA);
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        // Parses with the same date pattern ContractsAppWidget used to write the JSON, so date
        // fields round-trip.
        this.contractArrayList = gson.fromJson(contractStr, new TypeToken<ArrayList<Contract>>() {}.getType());
        widgetID = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
        // The handler must exist before registering, because registering can deliver a stored
        // sticky UpdateBalanceModel at once, and that handler method posts to it. The isRegistered
        // check avoids EventBus rejecting a second registration.
        handler = new Handler(Looper.getMainLooper());
        if (!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Runs on the main thread, where the handler's looper also runs.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public synchronized void onMessageEventUpdateBalance(UpdateBalanceModel updateBalanceModel) {

        // Matches contracts by id, and only non-null fields overwrite. An update carrying just a
        // balance keeps the stored login and termination value. Every contract with a matching id
        // is patched.
        for (final Contract contract:contractArrayList){
            if(contract.getId().equals(updateBalanceModel.getId())) {
                if(updateBalanceModel.getLogin() != null) {
                    contract.setLogin(updateBalanceModel.getLogin());
                }
                if(updateBalanceModel.getBalance() != null) {
                    contract.setBalance(updateBalanceModel.getBalance());
                }
                if(updateBalanceModel.getTerminateIn() != null) {
                    contract.setTerminateIn(updateBalanceModel.getTerminateIn());
                }
            }
        }
        // Debounce: each event cancels the pending redraw and reschedules it 600 ms later. Three
        // events 200 ms apart therefore yield one redraw, 600 ms after the last.
        handler.removeCallbacks(task);

        handler.postDelayed(task,600);
        if(updateBalanceModel != null) {
            // Removing the sticky copy stops it from being applied again to a factory that
            // registers later.
            EventBus.getDefault().removeStickyEvent(updateBalanceModel);
        }
    }

    /**
     * Runs on the posting thread. The same list object is cleared and refilled in place, then the
     * sticky event is removed so that later factories start from their own intent data.
     */
    @Subscribe(sticky = true)
    public synchronized void onMessageEvent(UpdateContractsEvent updateContractsEvent) {
        contractArrayList.clear();
        contractArrayList.addAll(updateContractsEvent.getContractArrayList());
        EventBus.getDefault().removeStickyEvent(updateContractsEvent);
    }

    @Override
    public void onDestroy() {
        handler = null;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public synchronized int getCount() {
        return contractArrayList.size();
    }

    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(context.getPackageName(), R.layout.item_loading_view_widget);
    }

    @Override
    public synchronized RemoteViews getViewAt(int position) {
        // Positions past the end get the loading layout, since an event can shrink the list
        // between the host's getCount call and this one.
        if (position >= contractArrayList.size()) {
            return getLoadingView();
        }
        final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.item_contract_widget);

        try {
            Contract contract = contractArrayList.get(position);

            List<Application> applicationList = contract.getApplications();

            // Subtitle rules: a phone-metal contract with applications shows the first tariff name
            // and the login on two lines. An empty application list shows the login. Otherwise the
            // first tariff's name is used if that tariff exists, and the remaining cases, such as
            // a null list, show the localized no_tariff text.
            if (applicationList != null && !applicationList.isEmpty() && contract.isPhoneMetal()) {
                rv.setTextViewText(R.id.subTitleWidget, applicationList.get(0).getTariff().getName()+"\n"+contract.getLogin());

            } else if (applicationList != null && applicationList.isEmpty()) {
                rv.setTextViewText(R.id.subTitleWidget, contract.getLogin());

            } else if (applicationList != null && !applicationList.isEmpty() && applicationList.get(0).getTariff() != null) {
                rv.setTextViewText(R.id.subTitleWidget, applicationList.get(0).getTariff().getName());

            } else {
                rv.setTextViewText(R.id.subTitleWidget, AppKt.getLocalData().getStringForLayoutByKey("no_tariff"));
            }

            // for onloaded item
            if (contract.getBalance() == null) {
                // A null balance leaves all three balance fields blank.
                rv.setTextViewText(R.id.balanceIntWidget, "");
                rv.setTextViewText(R.id.balanceDoubleWidget, "");
                rv.setTextViewText(R.id.currencyWidget, "");
            } else if(contract.isPhoneMetal() && contract.getBalance() == 0.0f) {
                // A zero balance on a phone-metal contract shows the localized no_debt text
                // instead of digits.
                rv.setTextViewText(R.id.balanceIntWidget, AppKt.getLocalData().getStringForLayoutByKey("no_debt"));
                rv.setTextViewText(R.id.balanceDoubleWidget, "");
                rv.setTextViewText(R.id.currencyWidget, "");

            } else {
                // The sign is written apart from the digits so that amounts between -1 and 0 keep
                // it: -0.40 has intValue 0 and shows "-0". The fraction is formatted to two
                // places, then its leading zero, separator (dot or comma by locale) and sign are
                // stripped. For example, -12.34 shows "-12" and "34", and 5.0 shows "5" and "00".
                rv.setTextViewText(R.id.balanceIntWidget,
                        new StringBuilder().append(contract.getBalance() < 0.0f ? "-" : "").
                                append(String.valueOf(contract.getBalance().intValue()).replace("-", "")).toString());
                rv.setTextViewText(R.id.balanceDoubleWidget, String.format("%.2f", contract.getBalance() - contract.getBalance().intValue()).
                        replace("0.", "").replace("0,", "").replace("-", ""));
                rv.setTextViewText(R.id.currencyWidget, AppKt.getLocalData().getStringForLayoutByKey("rub"));
            }

            // Zero-balance pass: an IMS application (getIsIms() == 1) sets no_debt and moves on.
            // The first other application, including one with no tariff, writes the numeric
            // balance and stops. So the digits win whenever a non-IMS application exists, and only
            // an all-IMS list keeps no_debt.
            if (applicationList != null && !applicationList.isEmpty() && contract.getBalance() != null
                    && contract.getBalance() == 0.0f) {
                for (Application item : applicationList) {
                    if (item.getTariff() != null && item.getTariff().getIsIms() == 1) {
                        rv.setTextViewText(R.id.balanceIntWidget, AppKt.getLocalData().getStringForLayoutByKey("no_debt"));
                        rv.setTextViewText(R.id.balanceDoubleWidget, "");
                        rv.setTextViewText(R.id.currencyWidget, "");
                        continue;
                    }
                    rv.setTextViewText(R.id.balanceIntWidget, new StringBuilder().append(contract.getBalance() < 0.0f ? "-" : "").
                            append(String.valueOf(contract.getBalance().intValue()).replace("-", "")).toString());

                    rv.setTextViewText(R.id.balanceDoubleWidget, String.format("%.2f", contract.getBalance() - contract.getBalance().intValue()).
                            replace("0.", "").replace("0,", "").replace("-", ""));
                    rv.setTextViewText(R.id.currencyWidget, AppKt.getLocalData().getStringForLayoutByKey("rub"));
                    break;
                }
            }

            // The wallet icon marks a negative balance; a null, zero or positive balance gets the
            // balance icon.
            rv.setImageViewResource(R.id.imageOfBalanceWidget, (contract.getBalance() != null && contract.getBalance() < 0.0f) ?
                    R.drawable.icon_wallet_widget : R.drawable.icon_balance_widget);

            // The title lookup key is the first application's tariff group name, an empty string
            // when that tariff is null, or "ims" when there are no applications.
            if (applicationList != null && !applicationList.isEmpty()) {
                if (applicationList.get(0).getTariff() == null) {
                    applyImageForCell(rv, "", contract);
                } else {
                    applyImageForCell(rv, applicationList.get(0).getTariff().getGroup().getName(), contract);
                }
            } else {
               applyImageForCell(rv, "ims", contract);
            }

            // The host merges this fill-in intent, with the contract under the CONTRACTS key, into
            // the list template PendingIntent set by ContractsAppWidget.setListClick.
            final Intent fillInIntent = new Intent().putExtra(ContractsAppWidget.CONTRACTS, contract);

            rv.setOnClickFillInIntent(R.id.cellContract, fillInIntent);

        } catch (Resources.NotFoundException e) {
            // Only a missing-resource error is caught; the partly filled row is still returned.
            e.getMessage();
        }
        return rv;
    }

    /**
     * The contract's own name wins. Otherwise the title is the localized name for the tariff group
     * key, and if that is empty, the no_tariff text.
     */
    private void applyImageForCell(RemoteViews rv, String tariffGroupName, Contract contract) {
        if (!TextUtils.isEmpty(contract.getContractName())) {
            rv.setTextViewText(R.id.titleWidget, contract.getContractName());
        } else{
            String tariffName = AppKt.getLocalData().getContractName(tariffGroupName);
            if(TextUtils.isEmpty(tariffName)) {
                rv.setTextViewText(R.id.titleWidget, AppKt.getLocalData().getStringForLayoutByKey("no_tariff"));
            } else {
                rv.setTextViewText(R.id.titleWidget, tariffName);
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * Ids are row positions and are declared stable, so the host treats the item at a given
     * position as the same row across reloads.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Does no reload work, because the EventBus handlers keep the list current. When
     * ContractsAppWidget calls notifyAppWidgetViewDataChanged, the host simply reads getCount and
     * getViewAt again.
     */
    @Override
    public void onDataSetChanged() {
    }
}
