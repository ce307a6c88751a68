/*
 * Pull-to-refresh list of tariff groups, the first step of adding a service. The groups are
 * requested when the views are set up and again after a pull-to-refresh, but only while the list
 * is empty. Tapping a group opens TariffsFragmentForAddService for it on the back stack. While the
 * view exists, the screen marks the add-service menu item and shows the back toggle.
 */
package by.pribevia.mybeltelecom.fragments.add_service;

import android.os.Bundle;
import android.view.View;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.adapters.RVClickListener;
import by.pribevia.mybeltelecom.adapters.TariffsForServicesAdapter;
import by.pribevia.mybeltelecom.fragments.BasePullToRefreshFragment;
import by.pribevia.mybeltelecom.fragments.FragmentUtils;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.TariffGroup;

import java.util.ArrayList;

public class SelectCategoryFragment extends BasePullToRefreshFragment implements RVClickListener<TariffGroup> {
    /**
     * Shared with the adapter, so changes appear after notifyDataSetChanged.
     */
    private ArrayList<TariffGroup> tariffGroupsArrayList = new ArrayList<>();
    private TariffsForServicesAdapter adapter;

    public static SelectCategoryFragment newInstance() {
        return new SelectCategoryFragment();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_data_new_service;
    }

    @Override
    public void onStart() {
        super.onStart();
        getBaseActivity().getNavigationView().setCheckedItem(R.id.add_service);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showToggleAndHandleBackButton();

        changeBackButtonImage(R.drawable.icon_back);
        getBaseActivity().setTitleColorBlack();
    }

    @Override
    protected void applyAdapter() {
        // The adapter wraps the same list instance that getData fills.
        adapter = new TariffsForServicesAdapter(tariffGroupsArrayList, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onRefreshStarted() {
        // Clearing must come first, because getData sends its request only when the list is empty.
        tariffGroupsArrayList.clear();
        adapter.notifyDataSetChanged();
        getData();
    }

    @Override
    protected void initViews(View v) {
        super.initViews(v);
        // The request starts as soon as the views are set up, without waiting for a refresh
        // gesture.
        getData();
    }

    @Override
    public String getTitle() {
        return getStringForLayoutByKey("ios.menu_add_service");
    }

    private void getData() {
        // Groups that are already loaded are kept, so no request is sent while the list has items.
        if (tariffGroupsArrayList.isEmpty()) {
            enqueue(getClient().getTariffsGroup(), new RestFactory.CallbackResponse<ArrayList<TariffGroup>>() {
                @Override
                public void result(ArrayList<TariffGroup> tariffGroups) {
                    // The spinner is stopped here as well, so it ends even if the callback flow
                    // does not call cancelDialog after result.
                    cancelDialog();
                    tariffGroupsArrayList.clear();
                    tariffGroupsArrayList.addAll(tariffGroups);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void showProgressDialogCallback() {
                    // Progress is shown with the swipe indicator instead of a dialog.
                    swipeRefreshLayout.setRefreshing(true);
                }

                @Override
                public void cancelDialog() {
                    if (swipeRefreshLayout.isRefreshing())
                        swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public void onCellClick(TariffGroup model, View v, int position) {
        // simpleReplaceFragment always commits, so each tap pushes a new entry even for a group
        // that was opened before.
        FragmentUtils.simpleReplaceFragment(by.pribevia.my.R.id.container, TariffsFragmentForAddService.newInstance(model), getFragmentManager(), true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The back toggle is hidden when the view is destroyed, undoing
        // showToggleAndHandleBackButton.
        hideToggleBackButton();
    }
}
