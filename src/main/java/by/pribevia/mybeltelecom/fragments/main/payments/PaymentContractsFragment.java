/*
 * Shows the user's payment contracts, fetched from the server, and writes the tapped contract back
 * into the PaymentFragment that opened this screen. A caller builds it through newInstance, which
 * sets the parent fragment, the isFromType flag and the preselected contract id before any view
 * exists. initViews then requests the list, and the response callback installs the adapter. When
 * the parent is in BTK mode, an extra "all contracts" row is put at the top of the list. A click
 * copies the chosen contract's id, payment, name and number into the parent and then pops the back
 * stack once or twice, depending on how this screen was reached.
 */
package by.pribevia.mybeltelecom.fragments.main.payments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.fragments.BaseFragment;
import by.pribevia.mybeltelecom.fragments.main.payments.adapter.PaymentContractsAdapter;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.response.ApplicationTicketPayment;
import by.pribevia.mybeltelecom.ui.ChooserContractsListener;

import java.util.ArrayList;

import retrofit2.Call;

public class PaymentContractsFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private PaymentFragment paymentFragment;
    /**
     * True when the screen was opened from PaymentContractsTypeFragment; then a real contract pick
     * outside BTK mode pops two back-stack entries, so both chooser screens close.
     */
    private boolean isFromType;
    /**
     * Selected contract id, handed to the adapter and overwritten on every click.
     */
    private int contractId = 0;


    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    public void setFromType(boolean fromType) {
        isFromType = fromType;
    }

    public void setFragment(PaymentFragment paymentFragment) {
        this.paymentFragment = paymentFragment;
    }

    /**
     * Instance method that ignores its receiver, so callers write new
     * PaymentContractsFragment().newInstance(...); the values are kept only in fields, not in an
     * arguments Bundle, so they are lost if the system recreates the fragment.
     */
    public PaymentContractsFragment newInstance(PaymentFragment paymentFragment, boolean isFromType, int contractId) {
        PaymentContractsFragment fragment = new PaymentContractsFragment();
        fragment.setFragment(paymentFragment);
        fragment.setFromType(isFromType);
        fragment.setContractId(contractId);
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_payment_contracts;
    }

    @Override
    protected void initViews(View v) {
        recyclerView = v.findViewById(R.id.rv_contracts);

        // Runs on every view creation, so coming back to this screen from the back stack fetches
        // the list again.
        getApplicationsPayments();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showToggleAndHandleBackButton();
        changeBackButtonImage(R.drawable.icon_back);
        getBaseActivity().setTitleColorBlack();
    }

    @Override
    public String getTitle() {
        return getStringForLayoutByKey("all_contracts");
    }

    private void getApplicationsPayments() {
        Call<ArrayList<ApplicationTicketPayment>> response = getClient().getTicketApplicationsPayments(true);

        enqueue(response, new RestFactory.CallbackResponse<ArrayList<ApplicationTicketPayment>>() {
            @Override
            public void result(ArrayList<ApplicationTicketPayment> data) {
                cancelDialog();
                // The extra row carries the localized "all_contracts" text as its name, and
                // onItemClick recognizes it by comparing against that same string.
                if (paymentFragment.isFromBtk())
                    data.add(0,new ApplicationTicketPayment(getStringForLayoutByKey("all_contracts")));
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.setAdapter(new PaymentContractsAdapter(data, new PaymentContractsListener(), contractId));
                recyclerView.setHasFixedSize(true);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideToggleBackButton();
    }

    /**
     * Pushes the tapped item into paymentFragment, which stays alive on the back stack, and then
     * navigates back to it.
     */
    private class PaymentContractsListener implements ChooserContractsListener {
        @Override
        public void onItemClick(ApplicationTicketPayment item) {
            contractId = item.getContractId();
            paymentFragment.setContractId(contractId);
            paymentFragment.setId(contractId);
            paymentFragment.setPayment(item);
            paymentFragment.setName(item.getContractName());
            String name = item.getName();
            // Rows are told apart by their name alone, so a real contract whose name equals the
            // "all_contracts" label would be handled as the all-contracts row.
            if(name.equals(getStringForLayoutByKey("all_contracts"))) {
                paymentFragment.setName(name);
                paymentFragment.setNumber("");
            } else {
                paymentFragment.setName(item.getContractName());
                // Builds the number as "name (login)"; for example, name "123" with a null BTK
                // login gives "123 ()".
                paymentFragment.setNumber(name+" ("+(item.getBtkLogin() == null ? "" : item.getBtkLogin())+")");
                // Only a real contract adjusts the type row: a lineType of -1 hides it and forces
                // BTK mode in the parent.
                paymentFragment.showViewTypePayments(item.getLineType());
            }
            // An id of 0 returns with a single pop and skips the extra pop below.
            if (contractId == 0 && getFragmentManager() != null) {
                getFragmentManager().popBackStack();
                return;
            }

            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
                // The second pop also removes the type chooser that sits under this screen when it
                // was opened from there.
                if (!paymentFragment.isFromBtk() && isFromType)
                    getFragmentManager().popBackStack();

            }
            else
                replaceFragment(by.pribevia.my.R.id.container, PaymentFragment.newInstance(), true);
        }
    }
}
