/*
 * Shows tariff groups as cards with an icon, a contract-name title and an HTML description. Taps
 * on the card or on the description both send the group at the tagged position to the listener
 * with flag 0. A long press on the description opens a terms dialog through the hosting tariffs
 * fragment's fragment manager. The icon and title come from applyImageForCell, which matches the
 * group name to a drawable and a localized name.
 */
package by.pribevia.mybeltelecom.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.dialogs.TermsDialog;
import by.pribevia.mybeltelecom.fragments.main.tariffs.TariffsFragment;
import by.pribevia.mybeltelecom.rest.TariffGroup;
import by.pribevia.mybeltelecom.utils.Utils;

import java.util.ArrayList;

public class TariffsGroupAdapter extends RecyclerView.Adapter<TariffsGroupAdapter.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    private ArrayList<TariffGroup> tariffGroupsArrayList;
    private LayoutInflater inflater;
    private RVClickListener<TariffGroup> listener;
    /**
     * Used only to get the fragment manager for the terms dialog on long press.
     */
    private TariffsFragment tariffsFragment;

    public TariffsGroupAdapter(ArrayList<TariffGroup> tariffGroupsArrayList, RVClickListener<TariffGroup> listener, TariffsFragment fragment) {
        this.tariffGroupsArrayList = tariffGroupsArrayList;
        this.listener = listener;
        tariffsFragment = fragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            Context context = parent.getContext();
            inflater = LayoutInflater.from(context);
        }
        View v = inflater.inflate(R.layout.item_tariff_group, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TariffGroup item = tariffGroupsArrayList.get(position);
        holder.cell.setTag(position);
        holder.cell.setOnClickListener(this);

        // A null description is shown as empty text instead of being passed to Html.fromHtml.
        holder.content.setText(Html.fromHtml(item.getDescription() != null ? item.getDescription() : ""));
        // The description carries its own position tag because it has its own click and long-click
        // listeners.
        holder.content.setTag(position);
        holder.content.setLongClickable(true);
        holder.content.setOnLongClickListener(this);
        holder.content.setOnClickListener(this);

        String stringId = item.getName();
        // The group name serves as both the icon lookup key and the contract-name key.
        applyImageForCell(holder, stringId, stringId);
    }

    private void applyImageForCell(ViewHolder holder, String stringId, String id) {
        int resId = Utils.matchGroupById(stringId, null);
        String name = AppKt.getLocalData().getContractName(id);

        // -1 means no icon matched the group
        if (resId != -1) {
            holder.icon.setImageResource(resId);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so titles line up with those in rows that have
            // icons.
            holder.icon.setVisibility(View.INVISIBLE);
        }

        holder.title.setText(name);
    }

    @Override
    public int getItemCount() {
        return tariffGroupsArrayList.size();
    }

    @Override
    public void onClick(View view) {
        if (listener == null) return;
        int position = (int) view.getTag();
        listener.onCellClick(tariffGroupsArrayList.get(position), view, 0);
    }

    @Override
    public boolean onLongClick(View view) {
        // Reads the same position tag that onBindViewHolder set on the description.
        int position = (int) view.getTag();
        TermsDialog.newInstance(tariffGroupsArrayList.get(position).getDescription(), "familiarize", false)
                .show(tariffsFragment.getFragmentManager());
        // Returning true consumes the long press, so the view's click listener does not also fire.
        return true;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View cell;
        private TextView title;
        private TextView content;
        private ImageView icon;

        public ViewHolder(View view) {
            super(view);
            cell = view.findViewById(R.id.cell);
            title = view.findViewById(R.id.label);
            content = view.findViewById(R.id.content);
            icon = view.findViewById(R.id.image);
        }
    }
}
