/*
 * Base for fragments that show a list with pull-to-refresh. initViews finds the SwipeRefreshLayout
 * and RecyclerView by ids a subclass may override, gives the list a vertical LinearLayoutManager,
 * then calls applyAdapter. A pull calls onRefresh, which shows the spinner and calls
 * onRefreshStarted; subclasses call cancelSwipeRefreshing when loading ends.
 */
package by.pribevia.mybeltelecom.fragments;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import by.pribevia.mybeltelecom.R;

public abstract class BasePullToRefreshFragment extends BaseAnimatedFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    protected SwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void initViews(View view) {
        initRefreshLayoutAndRecView(view);
    }

    /**
     * The layout must contain both ids, or the calls below fail on a null view. The layout manager
     * is set before applyAdapter, so subclasses can attach an adapter right away.
     */
    private void initRefreshLayoutAndRecView(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(getSwipeRefreshLayoutId());
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        recyclerView = (RecyclerView) view.findViewById(getRecyclerViewId());
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        applyAdapter();
    }

    protected abstract void applyAdapter();

    /**
     * Only stops a spinner that is running and ignores any exception, so a call after the view is
     * gone does nothing.
     */
    protected void cancelSwipeRefreshing() {
        try {
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        } catch (Exception ex){
            ex.getMessage();
        }
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        onRefreshStarted();
    }

    protected abstract void onRefreshStarted();

    public int getSwipeRefreshLayoutId() {
        return by.pribevia.my.R.id.swipeLayout;
    }

    public int getRecyclerViewId() {
        return by.pribevia.my.R.id.recyclerView;
    }
}
