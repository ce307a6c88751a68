/*
 * Shows the user's paged payment history, filtered by the selected contract and payment type, and
 * lets the user repeat a listed payment. On top of PTRFragmentPagingRequest, getCall picks one of
 * three history endpoints, processArray updates the list and empty views, and applyAdapter adds a
 * scroll listener that loads the next page at the bottom. While this fragment sits on the back
 * stack, the chooser screens change id, name, number, payment and the BTK flag through setters.
 * onStart then applies these values to the header and requests the data again each time the screen
 * is shown. A sync event on EventBus, received between onStart and onStop, and a return from the
 * repeat-payment activity also reload the history.
 */
package by.pribevia.mybeltelecom.fragments.main.payments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.activities.ContractDetailsActivity;
import by.pribevia.mybeltelecom.data.eventbus.PaymentHistoryEventSync;
import by.pribevia.mybeltelecom.dialogs.BaseFragmentDialog;
import by.pribevia.mybeltelecom.dialogs.InfoFragmentDialog;
import by.pribevia.mybeltelecom.fragments.PTRFragmentPagingRequest;
import by.pribevia.mybeltelecom.fragments.contract.add.AddContractByLoginFragment;
import by.pribevia.mybeltelecom.fragments.main.payments.adapter.PaymentAdapter;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.Application;
import by.pribevia.mybeltelecom.rest.models.PaymentItem;
import by.pribevia.mybeltelecom.rest.models.response.ApplicationTicketPayment;
import by.pribevia.mybeltelecom.rest.models.response.ContractDetailsResponse;
import by.pribevia.mybeltelecom.rest.models.response.PaginationResponse;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

public class PaymentFragment extends PTRFragmentPagingRequest<PaymentItem> implements View.OnClickListener {

    private View lnrContract;
    private View lnrType;
    private TextView txtContractName,txtTypePayment,txtNumber;
    private NestedScrollView nestedScrollView;
    private FrameLayout frmList;
    private RelativeLayout rltEmptyContract;
    private LinearLayout lnrButtons;
    private LinearLayout lnrAddService;
    /**
     * Contract whose history getCall loads; 0 means all contracts. getContractId returns this
     * field, not contractId.
     */
    private int id;
    private String name = "";
    private String number= "";
    /**
     * Chooses between the by-contract endpoint (true) and the delayed endpoint (false) when id is
     * non-zero.
     */
    private boolean isFromBtk = true;
    /**
     * Request code for the repeat-payment activity, checked in onActivityResult.
     */
    private static final int PAYMENT = 35;
    private ProgressBar progress;
    /**
     * Blocks repeated bottom-of-scroll loads; it is cleared by a 2-second timer, not by the
     * response.
     */
    private boolean isLoadNext;
    /**
     * Separate from id: it decides which PaymentAdapter constructor is used and is passed to the
     * chooser screens.
     */
    private int contractId = 0;
    private TextView emptyText;
    private ApplicationTicketPayment payment;
    /**
     * Boxed so it can be null; sent with delayed-history requests as true until the first sync
     * event, and as null after that.
     */
    private Boolean callSync = true;

    public PaymentFragment() {
    }

    public static PaymentFragment newInstance() {
        return new PaymentFragment();
    }

    public static PaymentFragment newInstance(int id, String contractName, String numberContract, boolean isBtk) {
        PaymentFragment fragment = new PaymentFragment();
        fragment.setId(id);
        fragment.setName(contractName);
        fragment.setNumber(numberContract);
        fragment.setFromBtk(isBtk);
        return fragment;
    }

    public void setPayment(ApplicationTicketPayment payment) {
        this.payment = payment;
    }

    public boolean isFromBtk() {
        return isFromBtk;
    }

    public void setFromBtk(boolean isFromBtk) {
        this.isFromBtk = isFromBtk;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getContractId() {
        return id;
    }

    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    /**
     * Does nothing before the view exists, because lnrType is still null then; that includes
     * leaving the BTK flag unchanged.
     */
    public void showViewTypePayments(int lineType) {
        if (lnrType != null) {
            if (lineType == -1) {
                lnrType.setVisibility(View.GONE);
                setFromBtk(true);
            } else
                lnrType.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_payment;
    }

    @Override
    protected void initViews(View v) {
        super.initViews(v);
        nestedScrollView = v.findViewById(R.id.nestedScrollView);
        frmList = v.findViewById(R.id.frmList);
        rltEmptyContract = v.findViewById(R.id.rltEmptyContract);
        lnrButtons = v.findViewById(R.id.lnrButtons);
        lnrAddService = v.findViewById(R.id.lnrAddService);
        txtContractName = v.findViewById(R.id.txt_contract_name);
        txtTypePayment = v.findViewById(R.id.txtTypePayment);
        lnrContract = v.findViewById(R.id.cnstr_contract);
        lnrType = v.findViewById(R.id.lnr_type_payments);
        progress = v.findViewById(by.pribevia.my.R.id.progressList);
        emptyText = v.findViewById(R.id.emptyText);
        txtNumber = v.findViewById(R.id.txtNumber);
        lnrContract.setOnClickListener(this);
        lnrType.setOnClickListener(this);
        lnrAddService.setOnClickListener(this);
    }

    /**
     * Requests the contract list only to check whether it is empty; with no contracts, the history
     * list and buttons are hidden and the empty-contract panel is shown.
     */
    private void getSizeListContracts() {

        Call<ArrayList<ApplicationTicketPayment>> response = getClient().getTicketApplicationsPayments(true);

        enqueue(response, new RestFactory.CallbackResponse<ArrayList<ApplicationTicketPayment>>() {
            @Override
            public void result(ArrayList<ApplicationTicketPayment> data) {
                cancelDialog();
                if(data.size()<=0){
                    recyclerView.setVisibility(View.GONE);
                    lnrButtons.setVisibility(View.GONE);
                    rltEmptyContract.setVisibility(View.VISIBLE);
                }
                else {
                    lnrButtons.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    rltEmptyContract.setVisibility(View.GONE);
                }
            }

            // Overridden so this background check shows no progress dialog.
            @Override
            public void showProgressDialogCallback() {
                //do nothing
            }
        });
    }

    @Override
    public String getTitle() {
        return getStringForLayoutByKey("ios.tabbar_payment");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded because onStart runs on every return to this screen, while onStop unregisters
        // each time.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        int id = getContractId();
        try {
            // With a contract selected, the old items and the adapter are cleared before
            // reloading, so history from an earlier selection is not left on screen.
            if (id != 0) {
                list.clear();
                getAdapter().notifyDataSetChanged();

                if (recyclerView != null) {
                    recyclerView.removeAllViews();
                    recyclerView.setAdapter(null);
                }

                txtContractName.setText(name);
                txtNumber.setVisibility(View.VISIBLE);
                txtNumber.setText(number);
                if (!isFromBtk) {
                    txtTypePayment.setText(AppKt.getLocalData().getStringForLayoutByKey("all_payments"));
                } else {
                    txtTypePayment.setText(AppKt.getLocalData().getStringForLayoutByKey("mybtk_payment"));
                }
            } else {
                // With no contract selected, the header keeps its current text unless a non-empty
                // name was set.
                if(name!=null && !name.isEmpty())
                    txtContractName.setText(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // The number row hides for an empty number, which is the value the "all contracts"
            // pick sets.
            if(number!=null && !number.isEmpty()) {
                txtNumber.setVisibility(View.VISIBLE);
                txtNumber.setText(number);
            }
            else
                txtNumber.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Requests history through getCall using the id and BTK flag that are current at this
        // point.
        getData(false, true);

        // The spinner stays visible until processArray hides it.
        progress.setVisibility(View.VISIBLE);

        getBaseActivity().getNavigationView().setCheckedItem(R.id.payments);

        getSizeListContracts();

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncComplete(PaymentHistoryEventSync event) {
        callSync = null;
        getData(false,true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lnrAddService: {
                replaceFragment(by.pribevia.my.R.id.container, AddContractByLoginFragment.newInstance(), true);
                break;
            }
            case R.id.cnstr_contract: {
                // isFromType is false here, so a contract pick on that screen pops back only once.
                replaceFragment(by.pribevia.my.R.id.container, new PaymentContractsFragment().newInstance(this, false, contractId), true);
                break;
            }
            case R.id.lnr_type_payments: {
                replaceFragment(by.pribevia.my.R.id.container, new PaymentContractsTypeFragment().newInstance(this, contractId), true);
                break;
            }
            default:
                //do nothing
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        changeBackButtonImage(R.drawable.ic_left_menu_black);
        getBaseActivity().setTitleColorBlack();
    }

    /**
     * For example, id 0 gives the general history; id 5 with isFromBtk false gives the delayed
     * history with "5" and callSync; id 5 with isFromBtk true gives the by-contract history.
     */
    @Override
    protected Call<PaginationResponse<PaymentItem>> getCall(int page) {
        if (id == 0) {
            return getClient().getPaymentHistoryProceeded(page);
        } else {
            if(!isFromBtk) {
                return getClient().getPaymentHistoryProceededDelayed(String.valueOf(id),page, callSync);
            }
            else {
                return getClient().getPaymentHistoryProceededByContractId(id,page);
            }
        }
    }

    @Override
    protected void processArray(ArrayList<PaymentItem> items) {
        super.processArray(items);
        progress.setVisibility(View.GONE);
        // The empty text and the list take opposite visibility, based on whether items is empty.
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE: View.GONE);
        recyclerView.setVisibility(!items.isEmpty()? View.VISIBLE: View.GONE);
        // The adapter is attached when the RecyclerView has none or an empty one; otherwise the
        // existing adapter is told to refresh.
        if (((recyclerView.getAdapter() == null) || (recyclerView.getAdapter().getItemCount() == 0)))
            applyAdapter();
        else
            adapter.notifyDataSetChanged();
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        // Every call creates a new PaymentAdapter over the shared list and stores it in adapter;
        // the variant that takes payment is used once a contract id or a payment is set.
        if (contractId == 0 && payment==null)
            adapter = new PaymentAdapter(list, this);
        else
            adapter = new PaymentAdapter(list, this, payment);
        return adapter;
    }

    @Override
    protected void applyAdapter() {
        // When no adapter exists yet, this call only creates one; attaching it and the scroll
        // listener happen on a call made once adapter is already set.
        if((adapter == null))
            adapter = getAdapter();
        else {
            if(recyclerView == null) return;
            recyclerView.setAdapter(adapter);

            nestedScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (view, x, y, oldX, oldY) -> {

                View childNestedScroll =
                        nestedScrollView.getChildAt(nestedScrollView.getChildCount() - 1);
                // Remaining distance to the bottom of the content; for example, a child bottom of
                // 2000, a height of 800 and scrollY 1200 give 0, which triggers a load.
                int newbottom =
                        childNestedScroll.getBottom() - (nestedScrollView.getHeight() + nestedScrollView.getScrollY());
                // load the next page once scrolled to the very bottom
                if (newbottom == 0 && canLoadNext() && !isLoadNext) {
                    // For 2 seconds, repeated scroll events cannot start another load; the spinner
                    // is also hidden after 30 seconds if nothing else hides it.
                    isLoadNext = true;
                    progress.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(() -> progress.setVisibility(View.GONE), 30 * 1000);

                    getData(false,false);
                    new Handler().postDelayed(() -> {
                        isLoadNext = false;
                    }, 2 * 1000);
                }
            });
        }
    }

    @Override
    public void onCellClick(PaymentItem item, View v, int position) {
        try {
            // A null dialog result stops here; any other result fetches the contract details and
            // continues the repeat payment.
            BaseFragmentDialog.ResultListener listener = result -> {
                if (result == null) {
                    return;
                }
                getContract(item);
            };
            // For contracts not flagged isPhoneMetal, the dialog shows the first application's
            // tariff name and BTK login on two lines; otherwise it shows the contract login, or an
            // empty string when there is no contract.
            if(item.getContract()!=null && !item.getContract().isPhoneMetal()) {
                Application app = item.getContract().getApplications().get(0);
                InfoFragmentDialog.newInstance(getStringForLayoutByKey("ios.payment_repeat"), app.getTariff().getName() + "\n" + app.getBtkLogin(), true)
                        .setOnResultListener(listener).show(getFragmentManager());
            }
            else
            {
                InfoFragmentDialog.newInstance(getStringForLayoutByKey("ios.payment_repeat"), item.getContract() != null? item.getContract().getLogin():"", true)
                        .setOnResultListener(listener).show(getFragmentManager());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getContract(PaymentItem item) {

        Call<ContractDetailsResponse> getContract = getClient().getContractDetails(item.getContractId());
        enqueue(getContract, new RestFactory.CallbackResponse<ContractDetailsResponse>() {
            @Override
            public void result(ContractDetailsResponse data) {
                cancelDialog();

                try {
                    // Only contracts that can add funds open the details activity; for any other
                    // contract the tap ends silently.
                    if (data.getContract().isCanAddFunds()) {
                        Intent comparisonIntent = new Intent();
                        comparisonIntent.setClass(getBaseActivity(), ContractDetailsActivity.class);
                        // The contract goes to the activity through the companion container rather
                        // than the intent, while the payment item travels as an extra.
                        ContractDetailsActivity.ContractContainer.Companion.getInstance(data.getContract());
                        comparisonIntent.putExtra("repeat_pay", true);
                        comparisonIntent.putExtra("repeat_pay_data",item);
                        startActivityForResult(comparisonIntent, PAYMENT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void showProgressDialogCallback() {
                //do nothing;
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the PAYMENT request code reloads the history, whatever the resultCode is.
        switch (requestCode) {
            case PAYMENT:
                getData(false,true);
                break;
            default:
                //do nothing
        }
    }
}
