/*
 * Shows the top-level list of tariff groups and opens a TariffsViewPagerFragment for the tapped
 * group. initViews wires the adapter to tariffGroupsList and calls getData. getData requests the
 * groups only while that list is empty and refills it in place.
 */
package by.pribevia.mybeltelecom.fragments.main.tariffs;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.adapters.RVClickListener;
import by.pribevia.mybeltelecom.adapters.TariffsGroupAdapter;
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.TariffGroup;

import java.util.ArrayList;

import retrofit2.Call;

public class TariffsFragment extends BaseAnimatedFragment implements RVClickListener<TariffGroup> {

    private TariffsGroupAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * Shared with the adapter and kept across view recreation, so a populated list is reused
     * instead of being fetched again.
     */
    private ArrayList<TariffGroup> tariffGroupsList = new ArrayList<>();

    public static TariffsFragment newInstance() {
        return new TariffsFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        getBaseActivity().getNavigationView().setCheckedItem(R.id.tariffs);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        changeBackButtonImage(R.drawable.ic_left_menu_black);
        getBaseActivity().setTitleColorBlack();
    }

    @Override
    protected void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(by.pribevia.my.R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // This fragment is passed as both the second and third adapter arguments; as the
        // RVClickListener it receives onCellClick.
        adapter = new TariffsGroupAdapter(tariffGroupsList, this, this);
        recyclerView.setAdapter(adapter);
        getData();
    }

    private void getData(){
        // A request is sent only when nothing has been loaded yet; returning to this screen with
        // groups already in the list skips the network call.
        if(tariffGroupsList.isEmpty()) {
            Call<ArrayList<TariffGroup>> call = getClient().getTariffsGroup();
            enqueue(call, new RestFactory.CallbackResponse<ArrayList<TariffGroup>>() {
                @Override
                public void result(ArrayList<TariffGroup> array) {
                    cancelDialog();
                    // The list is cleared before the response is added, so repeated results
                    // replace the groups rather than duplicating them.
                    tariffGroupsList.clear();
                    tariffGroupsList.addAll(array);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public String getTitle() {
        return getStringForLayoutByKey("ios.menu_tariff");
    }

    @Override
    public void onCellClick(TariffGroup item, View view, int pos) {
        // A null group is ignored, because the pager fragment needs it for its title and pages.
        if(item == null) return;
        replaceFragment(TariffsViewPagerFragment.newInstance(item), true);
    }

    @Override
    protected boolean isDisabledAnimationForExit() {
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_tariffs;
    }

    @Override
    protected boolean isAnimatedForFirstInsert() {
        return false;
    }

}
