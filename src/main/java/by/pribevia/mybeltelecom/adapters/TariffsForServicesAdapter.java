/*
 * Lists tariff groups for choosing a service, with each row titled by the contract name that local
 * data gives for the group's name. The position is stored as the row's tag at bind time. The click
 * handler uses that tag to send the group to the listener with flag 0.
 */
package by.pribevia.mybeltelecom.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.rest.TariffGroup;

import java.util.ArrayList;

public class TariffsForServicesAdapter extends RecyclerView.Adapter<TariffsForServicesAdapter.ViewHolder> implements View.OnClickListener {
    private ArrayList<TariffGroup> tariffGroupsArrayList;
    private LayoutInflater inflater;
    private RVClickListener<TariffGroup> listener;

    public TariffsForServicesAdapter(ArrayList<TariffGroup> tariffGroupsArrayList, RVClickListener<TariffGroup> listener) {
        this.tariffGroupsArrayList = tariffGroupsArrayList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            Context context = parent.getContext();
            inflater = LayoutInflater.from(context);
        }
        View v = inflater.inflate(R.layout.item_tariff_group_for_select_service, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TariffGroup item = tariffGroupsArrayList.get(position);
        holder.cell.setTag(position);
        holder.cell.setOnClickListener(this);
        // The group name serves as a key, and the text shown comes from the local data's contract
        // names.
        String name = AppKt.getLocalData().getContractName(item.getName());
        holder.title.setText(name);
    }

    @Override
    public int getItemCount() {
        return tariffGroupsArrayList.size();
    }

    @Override
    public void onClick(View view) {
        // Clicks are dropped while no listener is set.
        if (listener == null) return;
        int position = (int) view.getTag();
        // If the list has been emptied, the click is ignored instead of indexing into it.
        if (!tariffGroupsArrayList.isEmpty()) {
            listener.onCellClick(tariffGroupsArrayList.get(position), view, 0);
        }
    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private View cell;
        private TextView title;

        public ViewHolder(View view) {
            super(view);
            cell = view.findViewById(R.id.cell);
            title = view.findViewById(R.id.title);
        }
    }
}
