/*
 * Lists the user's applications, each row showing its tariff name, its login and a marker for
 * delayed actions. Rows store their adapter position as the view tag at bind time. The shared
 * click handler uses that tag to hand the matching Application to the listener with flag 0.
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
import by.pribevia.mybeltelecom.rest.models.Application;

import java.util.ArrayList;

public class ApplicationsAdapter extends RecyclerView.Adapter<ApplicationsAdapter.ViewHolder> implements View.OnClickListener {
    private ArrayList<Application> applicationsArrayList;
    private LayoutInflater inflater;
    /**
     * May be null, in which case clicks are ignored.
     */
    private RVClickListener<Application> listener;

    private Context context;

    public ApplicationsAdapter(ArrayList<Application> applicationsArrayList, RVClickListener<Application> listener) {
        this.applicationsArrayList = applicationsArrayList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
             context = parent.getContext();
            inflater = LayoutInflater.from(context);
        }
        View v = inflater.inflate(R.layout.item_application, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Application item = applicationsArrayList.get(position);

        // The tag holds the position at bind time, and onClick casts it back to int to find the
        // item.
        holder.cell.setTag(position);
        holder.cell.setOnClickListener(this);

        // INVISIBLE rather than GONE keeps the marker's space, so the row layout is the same
        // whether or not it has delayed actions.
        holder.delayAction.setVisibility(item.hasDelayedActions() ? View.VISIBLE : View.INVISIBLE);

        // Any exception while reading the tariff name, such as one from a null tariff, falls back
        // to the localized no_tariff layout string.
        try {
            holder.title.setText(item.getTariff().getName());
        } catch (Exception e) {
            holder.title.setText(AppKt.getLocalData().getStringForLayoutByKey("no_tariff"));
        }
        holder.subTitle.setText(String.valueOf(item.getBtkLogin()));
    }

    @Override
    public int getItemCount() {
        return applicationsArrayList.size();
    }

    @Override
    public void onClick(View view) {
        if (listener == null) return;
        int position = (int) view.getTag();
        listener.onCellClick(applicationsArrayList.get(position), view, 0);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View cell;
        private View delayAction;
        private TextView title;
        private TextView subTitle;

        public ViewHolder(View view) {
            super(view);
            cell = view.findViewById(R.id.cell);
            delayAction = view.findViewById(R.id.delayAction);
            title = view.findViewById(R.id.title);
            subTitle = view.findViewById(by.pribevia.my.R.id.subTitle);
        }
    }
}
