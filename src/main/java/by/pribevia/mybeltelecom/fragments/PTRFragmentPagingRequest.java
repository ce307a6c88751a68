/*
 * Abstract pull-to-refresh list fragment that loads server data page by page into the public list.
 * Subclasses supply getCall(page) and getAdapter(). getData enqueues the call, then on success
 * appends the page's items, runs processArray and notifies the adapter. A refresh reloads from
 * page 0 and clears the list, while scrolling until the last item is fully visible asks
 * canLoadNext whether to fetch the next page. The call field marks the request in flight, response
 * keeps the metadata of the last page received for the next page number, and the root view is
 * inflated once and reused.
 */
package by.pribevia.mybeltelecom.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.adapters.RVClickListener;
import by.pribevia.mybeltelecom.rest.RestFactory;
import by.pribevia.mybeltelecom.rest.models.response.PaginationResponse;

import java.util.ArrayList;

import retrofit2.Call;

public abstract class PTRFragmentPagingRequest<T> extends BasePullToRefreshFragment implements RVClickListener<T> {
    protected RecyclerView.Adapter adapter;
    /**
     * Last page received, or null before any load succeeds; both getData and canLoadNext read it.
     */
    protected PaginationResponse<T> response;
    /**
     * The request in flight; cancelDialog clears it when that same request finishes.
     */
    protected Call<PaginationResponse<T>> call;

    /**
     * Items from every page loaded so far; a subclass's adapter is expected to render this list.
     */
    public ArrayList<T> list = new ArrayList<>();
    /**
     * Cached root view, kept so the same view tree is returned each time onCreateView runs.
     */
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Override to perform actions before onCreateView returns the view
     */
    protected void onPreCreateView() {
    }

    /**
     * Override with return data.
     * It is called on refresh and when scrolling reaches the bottom
     *
     * @param page - next page number
     *             0 when loading from the first page, -1 when there is no next page
     * @return call to emit
     */
    protected abstract Call<PaginationResponse<T>> getCall(int page);

    /**
     * withDialog decides whether a progress dialog is shown; fromFirstPage forces page 0 and
     * clears the list once the result arrives.
     */
    protected void getData(boolean withDialog, boolean fromFirstPage) {
        try {
            // Returns when a call exists that was neither executed nor canceled, or, for next-page
            // loads, while an enqueued request is still in flight. The field is cleared when its
            // call finishes (cancelDialog).
            if(call != null && !call.isCanceled() && (!call.isExecuted() || !fromFirstPage)){
                return;
            }

            // No response yet gives 0; a response with an empty next-page URL gives -1; otherwise
            // current page plus one, so page 2 with a next URL gives 3.
            int page = response != null ? TextUtils.isEmpty(response.getNextPageUrl()) ? -1 : response.getCurrentPage() + 1 : 0;

            call = getCall(fromFirstPage ? 0 : page);
            if (call == null)
                return;
            // Captured so that a late cancelDialog from an older call cannot clear the field after
            // a newer call has replaced it.
            final Call<PaginationResponse<T>> current = call;

            enqueue(call, new RestFactory.CallbackResponse<PaginationResponse<T>>() {
                @Override
                public void result(PaginationResponse<T> t) {
                    // The newest page becomes the basis for the next page number and for
                    // canLoadNext.
                    response = t;

                    cancelProgressDialog();
                    cancelSwipeRefreshing();

                    // The list is cleared only on success, so old items stay visible while a
                    // refresh is loading.
                    if (fromFirstPage) {
                        list.clear();
                    }

                    list.addAll(response.getData());

                    // Runs before the adapter is notified, so subclass changes to the list appear
                    // in the same redraw.
                    processArray(list);
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void showProgressDialogCallback() {
                    if (withDialog) {
                        showProgressDialog();
                    }
                }

                @Override
                public void cancelDialog() {
                    super.cancelDialog();
                    if (PTRFragmentPagingRequest.this.call == current)
                        PTRFragmentPagingRequest.this.call = null;
                    cancelSwipeRefreshing();
                    cancelProgressDialog();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            cancelProgressDialog();
        }
    }

    /**
     * Override to manipulate with arraylist items
     *
     * @param list - items
     */
    protected void processArray(ArrayList<T> list) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and initViews happen only the first time; when the fragment returns from the
        // back stack, the same views and listeners are reused.
        if (view == null) {
            view = inflater.inflate(getLayoutRes(), container, false);
            initViews(view);
        }
        // Unlike initViews, this runs on every onCreateView call.
        onPreCreateView();
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void applyAdapter() {
        // A null adapter leaves the list without an adapter and without paging, because the scroll
        // listener is not attached either.
        adapter = getAdapter();
        if (adapter == null)
            return;

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (swipeRefreshLayout == null)
                    return;

                // Pull-to-refresh works only while the first item is fully visible, so pulling
                // down in the middle of the list does not reload it.
                swipeRefreshLayout.setEnabled(layoutManager.findFirstCompletelyVisibleItemPosition() == 0);

                // This check runs on every scroll event; getData's guard keeps repeated triggers
                // from starting overlapping requests.
                if (canLoadNext()) {
                    swipeRefreshLayout.setRefreshing(true);
                    getData(false, false);
                }
            }
        });
    }

    /**
     * Decides whether the next page should be requested; every failing check, including any
     * exception, answers false.
     */
    protected boolean canLoadNext() {
        // Fewer items than one page means everything is already loaded; 10 is assumed before the
        // first response arrives.
        int neededLoad = response != null ? response.getPerPage() : 10;
        if (list.size() < neededLoad)
            return false;

        if (response != null && response.getCurrentPage() != 0) {
            // Items expected through the current page: with 20 per page, page 3 and 5 items on it,
            // c = 45. If the list already holds the reported total, there is nothing more to load.
            int c = (response.getPerPage() * (response.getCurrentPage() - 1)) + response.getData().size();
            if (list.size() < c && list.size() == response.getTotal())
                return false;
            if (list.size() == c && list.size() == response.getTotal())
                return false;
        }

        try {
            if (response == null || TextUtils.isEmpty(response.getNextPageUrl()))
                return false;

            // The next page loads only once the last item is fully visible.
            if (layoutManager.findLastCompletelyVisibleItemPosition() != list.size() - 1)
                return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * A pull gesture reloads from the first page without the dialog, since the swipe indicator
     * already shows progress.
     */
    @Override
    protected void onRefreshStarted() {
        getData(false, true);
    }

    /**
     * @return Instance of adapter, or null to skip adapter setup
     */
    protected abstract RecyclerView.Adapter getAdapter();
}
