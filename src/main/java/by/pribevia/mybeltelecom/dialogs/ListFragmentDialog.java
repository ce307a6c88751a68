/*
 * A dialog that lists items in a RecyclerView and returns the tapped one. The factory sets the
 * title, the data and the useLayoutKey flag. initViews hands the data and flag to
 * ListDialogAdapter, with this dialog as its click listener. The adapter calls onCellClick back,
 * which forwards the item to the inherited listener and dismisses.
 */
package by.pribevia.mybeltelecom.dialogs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.adapters.ListDialogAdapter;
import by.pribevia.mybeltelecom.adapters.RVClickListener;
import by.pribevia.mybeltelecom.utils.Utils;

import java.util.ArrayList;

/**
 * The factory creates and returns the raw ListFragmentDialog type, so raw-type warnings are
 * suppressed.
 */
@SuppressWarnings("rawtypes")
public class ListFragmentDialog<T>  extends BaseFragmentDialog implements View.OnClickListener, RVClickListener<T> {

    private String title;
    private TextView titleTextView;
    private RecyclerView recyclerView;

    private ArrayList<T> data;
    private boolean useLayoutKey;


    public static <T> ListFragmentDialog newInstance(String title, ArrayList<T> data, boolean useLayoutKey) {
        ListFragmentDialog fragment = new ListFragmentDialog();
        fragment.setTitle(title);
        fragment.setData(data);
        fragment.setUseLayoutKey(useLayoutKey);
        return fragment;
    }

    public void setUseLayoutKey(boolean useLayoutKey) {
        this.useLayoutKey = useLayoutKey;
    }

    public void setData(ArrayList<T> data) {
        this.data = data;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    protected void initViews(View view) {
        // data must be non-null by now, since its size is read below.
        titleTextView = view.findViewById(R.id.title);
        titleTextView.setText(title);

        view.findViewById(R.id.cancel).setOnClickListener(this);
        recyclerView = view.findViewById(by.pribevia.my.R.id.recyclerView);

        // Limit the list height when there are many items
        if (data.size() > 5) {
            // Six or more items get a fixed height of 300dp converted to pixels; without a context
            // the params are written back unchanged.
            ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
            if (getContext() != null) {
                params.height = (int) Utils.convertDpToPixel(300, getContext());
            }
            recyclerView.setLayoutParams(params);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new ListDialogAdapter(data, this, useLayoutKey));

    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_list;
    }

    @Override
    public void onClick(View view) {
        // Cancel only dismisses; the listener is not told.
        switch (view.getId()) {
            case R.id.cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void onCellClick(T object, View view, int positon) {
        // Without a listener a tapped row is ignored and the dialog stays open.
        if (listener == null) return;
        listener.onResult(object);
        dismiss();

    }
}
