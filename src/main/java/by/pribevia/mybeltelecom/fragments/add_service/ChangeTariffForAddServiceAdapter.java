/*
 * RecyclerView adapter for tariff rows that show a name, an HTML description, a price and a
 * details section that expands when the row is tapped. Expanded state lives in two tags on the
 * details view, a Boolean and the position it was opened at, so a recycled holder starts collapsed
 * at any other position. The shared inProgress flag ignores new taps while an expand or collapse
 * transition runs. The add-service button passes its tariff to the RVClickListener.
 */
package by.pribevia.mybeltelecom.fragments.add_service;

import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.adapters.RVClickListener;
import by.pribevia.mybeltelecom.rest.models.Tariff;

import com.transitionseverywhere.AutoTransition;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;

public class ChangeTariffForAddServiceAdapter extends RecyclerView.Adapter<ChangeTariffForAddServiceAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * Root of the expand/collapse transitions and the target of the scroll to a tapped row.
     */
    RecyclerView recyclerView;

    private RVClickListener<Tariff> listener;
    private ArrayList<Tariff> tariffsList;
    /**
     * Chooses between the individual and the business price of each tariff.
     */
    private boolean isIndividual;

    /**
     * Shared by all rows: true from the start to the end or cancel of a transition, and taps made
     * during that time are ignored.
     */
    boolean inProgress = false;

    public ChangeTariffForAddServiceAdapter(RecyclerView recyclerView, ArrayList<Tariff> tariffsList, RVClickListener<Tariff> listener, boolean isIndividual) {
        this.recyclerView = recyclerView;
        this.tariffsList = tariffsList;
        this.listener = listener;
        this.isIndividual = isIndividual;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contactView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tariff, parent, false);

        return new ViewHolder(contactView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            Tariff tariff = tariffsList.get(position);

            holder.tariffName.setText(tariff.getName());
            // A null description is shown as empty text; LinkMovementMethod makes links inside the
            // HTML tappable.
            holder.description.setText(Html.fromHtml(tariff.getDescription() == null ? "" : tariff.getDescription()));
            holder.description.setMovementMethod(LinkMovementMethod.getInstance());

            holder.cell.setTag(position);

            // Individual customers see the individual price; others see the business price, or the
            // individual price when the business one is null.
            String price = isIndividual ?
                    tariff.getIndividualPrice() : (tariff.getBusinessPrice() == null ? tariff.getIndividualPrice() : tariff.getBusinessPrice());
            // The price is followed by the localized string for the key "rub".
            holder.price.setText(price + " " + AppKt.getLocalData().getStringForLayoutByKey("rub"));


            // Keep the details expanded only for the position they were opened at
            boolean isShown = holder.collapsedView.getTag() != null ? (Boolean) holder.collapsedView.getTag() : false;
            if (isShown) {
                // -2 never equals a real position, so an expanded flag without a saved position
                // collapses the row; a holder expanded at position 3 and rebound to position 7
                // starts collapsed.
                int savedPosition = holder.collapsedView.getTag(R.integer.key_tag) != null ? (int) holder.collapsedView.getTag(R.integer.key_tag) : -2;
                if (position != savedPosition) {
                    isShown = false;
                }
            }
            holder.collapsedView.setVisibility(isShown ? View.VISIBLE : View.GONE);
            holder.arrow.setImageResource(isShown ? R.drawable.arrow_up : R.drawable.arrow_down);

            // The cell and the list are disabled for 100 ms to absorb fast repeated taps; the
            // re-enable is posted even if the tap is then ignored.
            holder.cell.setOnClickListener(v -> {
                holder.cell.setEnabled(false);
                holder.cell.setClickable(false);
                recyclerView.setEnabled(false);
                recyclerView.setClickable(false);
                new Handler().postDelayed(() -> {
                    holder.cell.setEnabled(true);
                    holder.cell.setClickable(true);
                    recyclerView.setEnabled(true);
                    recyclerView.setClickable(true);
                }, 100);

                if (inProgress)
                    return;

                // True when the details are currently hidden, meaning this tap will expand them.
                boolean isVisible = holder.collapsedView.getVisibility() == View.GONE;

                AutoTransition transition = new AutoTransition();
                transition.setDuration(100);
                transition.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {
                        // The list scrolls to the tapped row at both the start and the end, so the
                        // expanded content comes into view; position is the one captured when the
                        // row was bound.
                        recyclerView.post(() -> recyclerView.smoothScrollToPosition(position));
                        inProgress = true;
                        recyclerView.setEnabled(false);
                        recyclerView.setClickable(false);
                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        recyclerView.post(() -> recyclerView.smoothScrollToPosition(position));
                        inProgress = false;
                        recyclerView.setEnabled(true);
                        recyclerView.setClickable(true);
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {
                        inProgress = false;
                        recyclerView.setEnabled(true);
                        recyclerView.setClickable(true);
                    }

                    @Override
                    public void onTransitionPause(Transition transition) {
                    }

                    @Override
                    public void onTransitionResume(Transition transition) {
                    }
                });
                // Must come before the visibility change so that the change is animated over 100
                // ms.
                TransitionManager.beginDelayedTransition(recyclerView, transition);


                holder.collapsedView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
                // The Boolean and the position are read back in onBindViewHolder to restore the
                // state when the holder is rebound.
                holder.collapsedView.setTag(isVisible);
                holder.collapsedView.setTag(R.integer.key_tag, position);

                holder.arrow.setImageResource(isVisible ? R.drawable.arrow_up : R.drawable.arrow_down);
            });

            // In this list, only the change-tariff layout is shown; its own text is hidden.
            holder.changeTariffLayout.setVisibility(View.VISIBLE);
            holder.changeTariff.setVisibility(View.GONE);

            // The add-service button appears only for tariffs that have an assomi id.
            if (tariff.getAssomi_id() == null) {
                holder.addService.setVisibility(View.GONE);
            } else {
                holder.addService.setVisibility(View.VISIBLE);
            }
            // onClick reads this Integer tag to look up the tariff.
            holder.addService.setTag(Integer.valueOf(position));
            holder.addService.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return tariffsList.size();
    }

    @Override
    public long getItemId(int position) {
        // Item ids equal positions.
        return position;
    }

    @Override
    public void onClick(View view) {
        // Only the addService id is handled; the listener receives the tariff with a null view and
        // position -1.
        if (listener == null)
            return;

        int position = (Integer) view.getTag();
        switch (view.getId()) {
            case R.id.addService:
                listener.onCellClick(tariffsList.get(position), null, -1);
                break;
        }
    }

    /**
     * Caches the row's subviews once per inflated item view.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private View collapsedView;
        private View cell;
        private ImageView arrow;
        private View changeTariffLayout;
        private TextView changeTariff;
        private TextView addService;
        private TextView price;
        private TextView description;
        private TextView tariffName;

        public ViewHolder(View itemView) {
            super(itemView);
            collapsedView = itemView.findViewById(R.id.collapsedView);
            cell = itemView.findViewById(R.id.cell);
            changeTariffLayout = itemView.findViewById(R.id.changeTariffLayout);
            changeTariff = itemView.findViewById(R.id.changeTariff);
            addService = itemView.findViewById(R.id.addService);
            tariffName = itemView.findViewById(R.id.tariffName);
            price = itemView.findViewById(R.id.price);
            description = itemView.findViewById(R.id.description);
            arrow = itemView.findViewById(R.id.arrow);
        }
    }
}
