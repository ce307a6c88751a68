/*
 * Shows the archived feed as a paged, pull-to-refresh list whose rows a FeedAdapter builds from
 * the list managed by the base class. Loading starts each time the fragment starts, and a progress
 * bar stays visible until processArray gets a page of results. The base class asks getCall for
 * each page, and getClient().getFeed provides it. The screen uses a black title, a back-button
 * icon and the profile item checked in the navigation view.
 */
package by.pribevia.mybeltelecom.fragments.main.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.adapters.FeedAdapter;
import by.pribevia.mybeltelecom.fragments.PTRFragmentPagingRequest;
import by.pribevia.mybeltelecom.rest.models.Feed;
import by.pribevia.mybeltelecom.rest.models.response.PaginationResponse;

import java.util.ArrayList;

import retrofit2.Call;

public class ArchiveFragment extends PTRFragmentPagingRequest<Feed> {
    public static ArchiveFragment newInstance() {
        return new ArchiveFragment();
    }

    private ProgressBar contractProgressBar;

    /**
     * A load runs each time the fragment starts, and the progress bar is shown until processArray
     * hides it.
     */
    @Override
    public void onStart() {
        super.onStart();
        getData(false, true);
        // The lookup in initViews can return null if the layout has no such view, so every access
        // is guarded.
        if (contractProgressBar != null) {
            contractProgressBar.setVisibility(View.VISIBLE);
        }
        getBaseActivity().getNavigationView().setCheckedItem(R.id.profile);
    }

    @Override
    protected void initViews(View v) {
        super.initViews(v);
        contractProgressBar = v.findViewById(by.pribevia.my.R.id.contractProgressBar);
    }

    @Override
    protected void processArray(ArrayList<Feed> objects) {
        // The base class handles the objects first; the bar is hidden only after it returns.
        super.processArray(objects);
        if (contractProgressBar != null) {
            contractProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected Call<PaginationResponse<Feed>> getCall(int page) {
        // The base class chooses the page number; each call builds a new feed request for that
        // page.
        return getClient().getFeed(page);
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return new FeedAdapter(list, this);
    }

    @Override
    public void onCellClick(Feed data, View caller, int pos) {

    }

    @Override
    public String getTitle() {
        return getStringForLayoutByKey("archive");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showToggleAndHandleBackButton();
        changeBackButtonImage(R.drawable.icon_back);
        getBaseActivity().setTitleColorBlack();
    }

    /**
     * Undoes the back-button state set up in onActivityCreated once the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        hideToggleBackButton();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_contacts;
    }
}
