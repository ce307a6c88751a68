/*
 * Lets the user pick the payment type for the parent PaymentFragment from a fixed local list of
 * two rows: "mybtk_payment" at position 0 and "all_payments" at position 1. No server request is
 * made; the rows are built once and shown with the parent's current BTK flag. Choosing row 0 sets
 * BTK mode on the parent and returns to it. Choosing row 1 clears BTK mode and opens
 * PaymentContractsFragment with isFromType set to true. A later contract pick there then closes
 * both chooser screens.
 */
package by.pribevia.mybeltelecom.fragments.main.payments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.fragments.BaseFragment;
import by.pribevia.mybeltelecom.fragments.main.payments.adapter.PaymentContractsTypeAdapter;
import by.pribevia.mybeltelecom.rest.models.response.ApplicationTicketPayment;

import java.util.ArrayList;

public class PaymentContractsTypeFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private PaymentFragment paymentFragment;
    /**
     * Kept across view recreations; initViews fills it only while it is empty, so going back to
     * this screen does not add the two rows again.
     */
    private ArrayList<ApplicationTicketPayment> data = new ArrayList<>();
    /**
     * Forwarded unchanged to PaymentContractsFragment when "all payments" is picked.
     */
    private int contractId = 0;

    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    public void setFragment(PaymentFragment paymentFragment) {
        this.paymentFragment = paymentFragment;
    }

    /**
     * Same receiver-ignoring factory pattern as in PaymentContractsFragment; the caller must
     * supply paymentFragment, because later code dereferences it without a null check.
     */
    public PaymentContractsTypeFragment newInstance(PaymentFragment paymentFragment, int contractId) {
        PaymentContractsTypeFragment fragment = new PaymentContractsTypeFragment();
        fragment.setFragment(paymentFragment);
        fragment.setContractId(contractId);
        return fragment;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_payment_type_contracts;
    }

    @Override
    protected void initViews(View v) {
        recyclerView = v.findViewById(R.id.rv_type_contracts);
        if (data.isEmpty()) {
            addLinesToList();
        }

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
        return getStringForLayoutByKey("payments_type");
    }

    /**
     * The fixed indexes matter: onItemClick treats position 0 as BTK and every other position as
     * all payments.
     */
    private void addLinesToList() {
        data.add(0,new ApplicationTicketPayment(AppKt.getLocalData().getStringForLayoutByKey("mybtk_payment")));
        data.add(1,new ApplicationTicketPayment(AppKt.getLocalData().getStringForLayoutByKey("all_payments")));
    }

    private void getApplicationsPayments() {

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The parent's BTK flag is read once here, so a change made elsewhere shows up only after
        // the view is rebuilt.
        recyclerView.setAdapter(new PaymentContractsTypeAdapter(data, new PaymentContractsTypeListener(), paymentFragment.isFromBtk()));
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideToggleBackButton();
    }

    private class PaymentContractsTypeListener implements PaymentContractsTypeAdapter.OnPaymentContractsTypeListener {

        @Override
        public void onItemClick(int position) {
            // Position 0 means BTK payments, and the user simply returns to the parent.
            if (position == 0) {
                paymentFragment.setFromBtk(true);
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                } else {
                    replaceFragment(by.pribevia.my.R.id.container, PaymentFragment.newInstance(), true);
                }
            } else {
                paymentFragment.setFromBtk(false);
                // The contract must then be chosen as well; passing true as isFromType makes that
                // screen pop past this one after a real pick.
                replaceFragment(by.pribevia.my.R.id.container, new PaymentContractsFragment().newInstance(paymentFragment, true, contractId), true);
            }
        }
    }
}
