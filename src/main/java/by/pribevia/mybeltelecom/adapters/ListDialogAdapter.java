/*
 * Feeds a list dialog from an untyped list and turns each element into text according to its type.
 * Category elements are looked up as ticket-category keys. Application tickets get their label
 * plus their login on a second line. Anything else shows its toString. A click passes the raw
 * element at the row's tagged position to the listener with flag 0.
 */
package by.pribevia.mybeltelecom.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.rest.models.ApplicationTicket;
import by.pribevia.mybeltelecom.rest.models.CategoryApi;

import java.util.ArrayList;

public class ListDialogAdapter extends RecyclerView.Adapter<ListDialogAdapter.ViewHolder> implements View.OnClickListener {
    private ArrayList data;
    private LayoutInflater inflater;
    private RVClickListener listener;
    /**
     * Affects only ApplicationTicket rows: it decides whether their toString is used as a
     * layout-string key or shown as it is.
     */
    private boolean useLayoutKey;

    public ListDialogAdapter(ArrayList data, RVClickListener listener, boolean useLayoutKey) {
        this.data = data;
        this.listener = listener;
        this.useLayoutKey = useLayoutKey;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            Context context = parent.getContext();
            inflater = LayoutInflater.from(context);
        }
        View v = inflater.inflate(R.layout.item_list_dialog, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Object item = data.get(position);
        if (item instanceof CategoryApi) {
            holder.text.setText(AppKt.getLocalData().getStringForTicketCategoryByKey(item.toString()));
        } else if(item instanceof ApplicationTicket) {
            // Example: toString x, login 123 and useLayoutKey false give x, a newline, then 123;
            // an empty or null login leaves x followed by an empty second line.
            holder.text.setText((useLayoutKey ? AppKt.getLocalData().getStringForLayoutByKey(item.toString()) : item.toString())
            + "\n" + (!TextUtils.isEmpty(((ApplicationTicket) item).getBtkLogin()) ? ((ApplicationTicket) item).getBtkLogin() : ""));
        } else {
            holder.text.setText(item.toString());
        }
        // The position tag lets the single click handler find this element again.
        holder.cell.setTag(position);
        holder.cell.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onClick(View view) {
        if (listener == null) return;
        int position = (int) view.getTag();
        listener.onCellClick(data.get(position), view, 0);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View cell;
        private TextView text;

        public ViewHolder(View view) {
            super(view);
            cell = view.findViewById(R.id.cell);
            text = view.findViewById(R.id.text);
        }
    }
}
