/*
 * Base for contract option screens: it refetches the contract details and hands the refreshed
 * application list to subclasses through applyData and onApplicationChanged. The list is only
 * swapped in if the first entry's login matches the one already shown. The call field keeps
 * requests from overlapping, and the EventBus helpers subscribe the hosting activity rather than
 * the fragment.
 */
package by.pribevia.mybeltelecom.fragments.contract.options;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.fragments.contract.base.BaseContractsFragment;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.Application;
import by.pribevia.mybeltelecom.rest.models.response.ContractDetailsResponse;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;

public abstract class BaseOptionsFragment extends BaseContractsFragment {

    /**
     * Request in flight, or null when none is. Each callback resets it so a later getContractData
     * can start a new request.
     */
    private Call<ContractDetailsResponse> call;

    @Override
    public void onStart() {
        super.onStart();
        getBaseActivity().getNavigationView().setCheckedItem(R.id.account);
    }

    public void getContractData() {
        // Does nothing while a request is pending, and does nothing silently when there is no
        // contract or contract id.
        if (call == null) {
            if (getContract() != null && getContract().getId() != null) {
                call = getClient().getContractDetails(getContract().getId());
                enqueue(call, new RestFactory.CallbackResponse<ContractDetailsResponse>() {
                    @Override
                    public void result(ContractDetailsResponse response) {
                        call = null;
                        setContract(response.getContract());
                        findApplication();
                    }

                    @Override
                    public void showIfFailure(String error) {
                        super.showIfFailure(error);
                        call = null;
                    }

                    @Override
                    public void cancelFromUser() {
                        super.cancelFromUser();
                        call = null;
                    }
                });
            }
        }
    }

    protected void findApplication() {
        // The applications are read on a worker thread, and the UI changes are posted back through
        // runOnUIThread.
        Thread thread = new Thread(() -> {
            final ArrayList<Application> applications = getContract().getApplications();
            runOnUIThread(() -> {
                // Any exception is printed and the update is dropped, for example an empty current
                // list at get(0) or a null login.
                try {
                    // Only apply the refreshed data if it still belongs to the same account
                    if (((Application) getApplications().get(0)).getBtkLogin().equals(applications.get(0).getBtkLogin())) {
                        setApplications(applications);
                        updateHeaderDataForApplication(applications);
                        applyData(applications);
                        onApplicationChanged(applications);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            // This runs on the worker thread right after posting, so the dialog can close before
            // the posted update has run.
            cancelProgressDialog();
        });
        thread.start();
    }

    protected void onApplicationChanged(ArrayList<Application> applications) {}

    protected void registerEventBus() {
        try {
            // Checked first because EventBus throws if the same subscriber registers twice.
            if (!EventBus.getDefault().isRegistered(getActivity())) {
                EventBus.getDefault().register(getActivity());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void unRegisterEventBus() {
        try {
            EventBus.getDefault().unregister(getActivity());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread only when the logins match, with the refreshed list already stored.
     */
    protected abstract void applyData(ArrayList<Application> applications);
}
