/*
 * Lists the tariffs of one tariff group, fetched from the REST client, and sends a tapped tariff
 * to a service-enabling screen. newInstance packs the group and the two flags into the arguments.
 * initViews reads them back, builds the adapter over the shared tariffs list and then calls
 * getData, whose callback refills that same list in place. On a tap with a stored token, the user
 * data is refreshed first and then decides between EnableServiceFullFragment and
 * EnableServiceFragment. Without a token the tap opens EnableServiceFragment directly.
 */
package by.pribevia.mybeltelecom.fragments.main.tariffs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.adapters.RVClickListener;
import by.pribevia.mybeltelecom.data.UserStorage;
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment;
import by.pribevia.mybeltelecom.fragments.FragmentUtils;
import by.pribevia.mybeltelecom.fragments.add_service.ChangeTariffForAddServiceAdapter;
import by.pribevia.mybeltelecom.fragments.add_service.enabling.EnableServiceFragment;
import by.pribevia.mybeltelecom.fragments.add_service.enabling.EnableServiceFullFragment;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.TariffGroup;
import by.pribevia.mybeltelecom.rest.models.Tariff;
import by.pribevia.mybeltelecom.rest.models.User;
import by.pribevia.mybeltelecom.ui.LocalizedTextView;

import java.util.ArrayList;

import retrofit2.Call;

public class TariffsDetailsFragment extends BaseAnimatedFragment implements RVClickListener<Tariff> {

    /**
     * Argument keys written by newInstance and read back in initViews; IS_CORP holds an int (1 or
     * 0), not a boolean.
     */
    private static final String TARIFF_GROUP = "tariff_group";
    private static final String IS_CORP = "IS_CORP";
    private static final String IS_ORDER = "IS_ORDER";

    private ChangeTariffForAddServiceAdapter adapter;
    /**
     * The adapter is built over this exact instance, so getData clears and refills it rather than
     * assigning a new list.
     */
    private ArrayList<Tariff> tariffs = new ArrayList<>();
    private RecyclerView recyclerView;
    private boolean isCorp, isOrder;
    private TariffGroup tariffGroup;

    /**
     * @param tariffGroup - TariffGroup
     * @param isCorp - boolean
     * @param isOrder - boolean
     */
    public static TariffsDetailsFragment newInstance(TariffGroup tariffGroup, boolean isCorp, boolean isOrder) {
        TariffsDetailsFragment fragment = new TariffsDetailsFragment();
        Bundle args = new Bundle();
        // isCorp is stored as 1 or 0; initViews compares it to 1, so a missing key (default 0)
        // reads as false.
        args.putInt(IS_CORP, isCorp ? 1 : 0);
        args.putBoolean(IS_ORDER, isOrder);
        args.putSerializable(TARIFF_GROUP, tariffGroup);
        fragment.setArguments(args);
        return fragment;
    }

    private LocalizedTextView emptyTariffs;

    public void setCorp(boolean corp) {
        isCorp = corp;
    }

    public void setOrder(boolean order) {
        isOrder = order;
    }

    public void setTariffGroup(TariffGroup tariffGroup) {
        this.tariffGroup = tariffGroup;
    }

    public void setTariffs(ArrayList<Tariff> tariffs) {
        this.tariffs = tariffs;
    }

    @Override
    public void onStart() {
        super.onStart();
        getBaseActivity().getNavigationView().setCheckedItem(R.id.tariffs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews(View view) {
        // Argument values overwrite anything set through the setters; with no arguments the setter
        // values are kept.
        if(getArguments() != null){
            setTariffGroup((TariffGroup) getArguments().getSerializable(TARIFF_GROUP));
            setCorp(getArguments().getInt(IS_CORP, 0) == 1);
            setOrder(getArguments().getBoolean(IS_ORDER));
        }
        emptyTariffs = (LocalizedTextView) view.findViewById(R.id.emptyTariffs);
        recyclerView = (RecyclerView) view.findViewById(by.pribevia.my.R.id.recyclerView);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(lm);
        // The adapter's fourth argument is the negation of isCorp.
        adapter = new ChangeTariffForAddServiceAdapter(recyclerView, tariffs, this, !isCorp);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        // getData must come after the adapter exists, because its callback calls
        // adapter.notifyDataSetChanged.
        getData();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.menu.next_menu);
        View view = item.getActionView();
    }

    private void getData() {
        // Without a group there is no id to request, so only the progress dialog is dismissed.
        if(tariffGroup == null) {
            cancelProgressDialog();
            return;
        }
        // isOrder picks the order endpoint, which also receives isOrder (always true on that
        // branch); otherwise the plain group endpoint gets only the id and the corp flag.
        Call<ArrayList<Tariff>> call = isOrder
                ?  getClient().getTariffsGroupOrder(tariffGroup.getId().intValue(), isCorp, isOrder)
                :  getClient().getTariffsGroup(tariffGroup.getId().intValue(), isCorp);
        enqueue(call, new RestFactory.CallbackResponse<ArrayList<Tariff>>() {
            @Override
            public void result(ArrayList<Tariff> array) {
                cancelDialog();
                tariffs.clear();
                tariffs.addAll(array);
                adapter.notifyDataSetChanged();
                // The empty message shows whenever the group has no assomi id, even if tariffs
                // arrived; otherwise it shows only for an empty response.
                if(tariffGroup.getAssomiId() == null || tariffs.isEmpty()) {
                    emptyTariffs.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyTariffs.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Read by TariffsViewPagerFragment; it is 0 until the first response has filled the list.
     */
    public int getSizeList() {
        return tariffs.size();
    }

    @Override
    public void onCellClick(final Tariff item, View view, int pos) {
        // The group's assomi id becomes the first argument of whichever enabling fragment is
        // opened.
        final String tag = tariffGroup.getAssomiId();
        // A non-empty stored token takes the logged-in path, which fetches fresh user data before
        // navigating.
        if(!TextUtils.isEmpty(UserStorage.getInstance(getBaseActivity()).getToken())) {
            Call<User> pd = getClient().getSelfUserData();
            enqueue(pd, new RestFactory.CallbackResponse<User>() {
                @Override
                public void result(User userData) {
                    cancelProgressDialog();
                    // The response is saved and then read back, so contractCount comes from the
                    // stored copy; a null stored user gives 0.
                    UserStorage.getInstance(getBaseActivity()).saveUserData(userData);
                    User data = UserStorage.getInstance(getBaseActivity()).getUserData();
                    int contractCount = data != null ? data.getContracts_count() : 0;
                    try {
                        // Example: a tariff with assomi id 1253 and a stored user with 0 contracts
                        // opens EnableServiceFullFragment; the same tariff with 2 contracts opens
                        // EnableServiceFragment with false. Any exception here, including unboxing
                        // a null id, ends in the try_later_2 snackbar instead.
                        if (item.getAssomi_id().intValue() == 1253 && data != null && contractCount == 0) {
                            FragmentUtils.replaceFragment(by.pribevia.my.R.id.container,
                                    new EnableServiceFullFragment().newInstance(tag, item.getId()),
                                    getFragmentManager(), true);
                        } else {
                            FragmentUtils.replaceFragment(by.pribevia.my.R.id.container,
                                    new EnableServiceFragment().newInstance(tag, item.getId(), false),
                                    getFragmentManager(), true);
                        }
                    } catch (Exception ex){
                        ex.getMessage();
                        showSnackbar(getStringForLayoutByKey("try_later_2"));
                    }
                }
            });
        }
        else{
            // With no token, no user request is made and EnableServiceFragment gets true as its
            // third argument.
            FragmentUtils.replaceFragment(by.pribevia.my.R.id.container,
                    new EnableServiceFragment().newInstance(tag, item.getId(), true),
                    getFragmentManager(), true);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_list_tariffs;
    }

    @Override
    protected boolean useTitle() {
        return false;
    }

}
