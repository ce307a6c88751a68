/*
 * Shows a paged news list loaded through PTRFragmentPagingRequest, with each request built from
 * the filter sets that NewsFilterFragment edits. onStart registers this fragment as the back-press
 * listener and loads data. A scroll listener then asks for further pages whenever canLoadNext
 * allows, showing progressList while it waits. processArray switches between the list and an
 * empty-state text. The filter menu item opens NewsFilterFragment on the back stack. Enter and
 * exit animations depend on isInitViewStack, isBackTransition and trigger, which lifecycle and
 * navigation callbacks set before each transition.
 */
package by.pribevia.mybeltelecom.fragments.main.news;

import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.my.R;
import by.pribevia.mybeltelecom.adapters.NewsAdapter;
import by.pribevia.mybeltelecom.adapters.RVClickListener;
import by.pribevia.mybeltelecom.data.UserStorage;
import by.pribevia.mybeltelecom.fragments.BaseAnimatedFragment;
import by.pribevia.mybeltelecom.fragments.PTRFragmentPagingRequest;
import by.pribevia.mybeltelecom.rest.models.NewsItem;
import by.pribevia.mybeltelecom.rest.models.response.PaginationResponse;
import by.pribevia.mybeltelecom.ui.BackPressedListener;
import by.pribevia.mybeltelecom.utils.NewsFilterHelper;
import by.pribevia.mybeltelecom.utils.Utils;

import java.util.ArrayList;

import retrofit2.Call;

public class NewsFragment extends PTRFragmentPagingRequest<NewsItem>
        implements RVClickListener<NewsItem>, BackPressedListener {

    protected boolean isInitViewStack = true;
    private ProgressBar progressList;
    private TextView  txt_news;
    /**
     * Set in onPreCreateView and cleared when an item is opened; while it is true,
     * isDisabledAnimationForExit suppresses exit animations.
     */
    private boolean trigger        = false;
    private boolean isBackTransition = false;

    public static NewsFragment newInstance() {
        return new NewsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the filter menu item to be inflated and dispatched to this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        progressList = (ProgressBar) view.findViewById(R.id.progressList);
        // progressList resolves through the imported by.pribevia.my.R. The other ids here are
        // qualified with by.pribevia.mybeltelecom.R.
        txt_news = (TextView) view.findViewById(by.pribevia.mybeltelecom.R.id.txt_news);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(by.pribevia.mybeltelecom.R.menu.news_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == by.pribevia.mybeltelecom.R.id.filter) {
            // The true argument is passed along with the filter screen, so returning from it leads
            // back here, where onStart reloads with the new filters.
            replaceFragment(NewsFilterFragment.newInstance(), true);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Call<PaginationResponse<NewsItem>> getCall(int page) {
        // When any action tag is selected, the request sends only the location filter and a true
        // flag, and themes are ignored. Otherwise both locations and themes are sent, and because
        // ACTIONS is empty in that branch the last argument evaluates to false.
        if (!UserStorage.getInstance()
                        .getNewsFilter()
                        .get("ACTIONS")
                        .isEmpty()) {
            return getClient().getNews(page,
                    NewsFilterHelper.INSTANCE.matchData(UserStorage.getInstance().getNewsFilter().get("LOCATIONS"),
                            NewsFilterHelper.locations), true);
        }
        return getClient().getNews(page,
                NewsFilterHelper.INSTANCE.matchData(UserStorage.getInstance().getNewsFilter().get("LOCATIONS"),
                        NewsFilterHelper.locations),
                NewsFilterHelper.INSTANCE.matchData(UserStorage.getInstance().getNewsFilter().get("THEMES"),
                        NewsFilterHelper.themesMatcher),
                !UserStorage.getInstance().getNewsFilter().get("ACTIONS").isEmpty());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        changeBackButtonImage(by.pribevia.mybeltelecom.R.drawable.ic_left_menu_black);
        getBaseActivity().setTitleColorBlack();
        // Pull-to-refresh is off, so data comes only from the load in onStart and from scroll
        // paging.
        swipeRefreshLayout.setEnabled(false);
    }

    @Override
    public String getTitle() {
        return getStringForLayoutByKey("news_top");
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return new NewsAdapter(list, this);
    }

    @Override
    public void onCellClick(NewsItem object, View view, int position) {
        // Clearing trigger makes isDisabledAnimationForExit return false, so a later exit from
        // this fragment animates again.
        trigger = false;
        Utils.showNewsInChromeTab(getContext(), object.getId());
    }

    @Override
    public void setInitViewStack(boolean initViewStack) {
        isInitViewStack = initViewStack;
    }

    @Override
    public void setBackTransition(boolean isBackTransition) {
        this.isBackTransition = isBackTransition;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and cleared in onStop, so the activity routes back presses to this
        // fragment only while it is started.
        getBaseActivity().setBackPressedListener(this);
        getBaseActivity().getNavigationView().setCheckedItem(by.pribevia.mybeltelecom.R.id.news);
        // Reloads on every start, for example after returning from NewsFilterFragment, so changed
        // filters take effect.
        getData(false, true);
    }

    @Override
    public void onStop() {
        super.onStop();
        getBaseActivity().setBackPressedListener(null);
    }

    @Override
    protected void onPreCreateView() {
        super.onPreCreateView();
        trigger = true;
    }

    @Override
    protected boolean isDisabledAnimationForExit() {
        return trigger;
    }

    @Override
    protected boolean isAnimatedForAllInserts() {
        return true;
    }

    @Override
    protected boolean isAnimatedForFirstInsert() {
        return false;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (BaseAnimatedFragment.DISABLE_ALL_ANIMATION){
            return null;
        }
        // The first creation gets no animation: isAnimatedForFirstInsert is false, so the flag is
        // cleared and null is returned. The next check never fires here because
        // isAnimatedForAllInserts always returns true.
        if (isInitViewStack && !isAnimatedForFirstInsert()) {
            isInitViewStack = false;
            return null;
        }
        if (!isAnimatedForAllInserts()) {
            isInitViewStack = false;
            return null;
        }
        Animation anim;
        // The direction depends on isBackTransition. A back transition enters from the bottom and
        // exits to the top; otherwise it enters from the top and exits to the bottom.
        if (enter) {
            anim = AnimationUtils.loadAnimation(getActivity(),
                    isBackTransition ? by.pribevia.mybeltelecom.R.anim.enter_from_bottom
                            : by.pribevia.mybeltelecom.R.anim.enter_from_top);
        } else {
            anim = AnimationUtils.loadAnimation(getActivity(),
                    isBackTransition ? by.pribevia.mybeltelecom.R.anim.exit_to_top
                            : by.pribevia.mybeltelecom.R.anim.exit_to_bottom);
        }
        // When trigger is still set, the exit plays no animation, but isBackTransition is still
        // set to true, as for an animated exit.
        if (isDisabledAnimationForExit() && !enter) {
            isBackTransition = !enter;
            return null;
        }
        if (!enter) {
            isBackTransition = !enter;
            return anim;
        }
        // After an enter, isBackTransition is reset so the next forward navigation uses the
        // forward directions.
        isBackTransition = false;
        return anim;
    }

    @Override
    public Boolean isBackCanBePressed() {
        // Back is always allowed. Marking the transition as a back transition makes the next
        // animation use the reverse direction.
        isBackTransition = true;
        return true;
    }

    @Override
    public void moveToFragmentInBackStack(String tag) {
        // The flag is set before the back-stack move, so onCreateAnimation already sees it as a
        // back transition.
        setBackTransition(true);
        super.moveToFragmentInBackStack(tag);
    }

    @Override
    protected void processArray(ArrayList<NewsItem> arrayList) {
        super.processArray(arrayList);
        // The paging spinner is hidden on every delivered result. An empty list swaps the
        // RecyclerView for the txt_news message.
        progressList.setVisibility(View.GONE);
        if (arrayList.isEmpty()) {
            txt_news.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            txt_news.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyAdapter() {
        adapter = getAdapter();
        // With no adapter, neither the adapter nor the paging scroll listener is installed.
        if (adapter == null) {
            return;
        }
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Each scroll event for which canLoadNext is true shows the spinner and requests
                // the next page with getData(false, false).
                if (canLoadNext()) {
                    progressList.setVisibility(View.VISIBLE);
                    // hide the paging spinner after 30 s in case loading never finishes
                    new Handler().postDelayed(() -> progressList.setVisibility(View.GONE), 30 * 1000);
                    getData(false, false);
                }
            }
        });
    }

    @Override
    protected int getLayoutRes() {
        return by.pribevia.mybeltelecom.R.layout.fragment_news;
    }
}
