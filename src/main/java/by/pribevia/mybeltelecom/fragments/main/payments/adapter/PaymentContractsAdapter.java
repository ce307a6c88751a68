/*
 * Lists payment contracts as choosable rows with a check mark on the selected one, and reports a
 * tapped contract to a ChooserContractsListener. Each row shows the contract name or its display
 * name, an optional secondary name and the btk login in parentheses. The selected contract is the
 * one whose id matches the id passed to the constructor; an id of 0 selects the first row. On a
 * tap, changeChecked moves the check mark in the UI before the listener is told.
 */
package by.pribevia.mybeltelecom.fragments.main.payments.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.AppKt;
import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.rest.models.response.ApplicationTicketPayment;
import by.pribevia.mybeltelecom.ui.ChooserContractsListener;

import java.util.ArrayList;

public class PaymentContractsAdapter extends RecyclerView.Adapter<PaymentContractsAdapter.ViewHolder> {

    private ArrayList<ApplicationTicketPayment> list;
    private ChooserContractsListener listener;
    private LayoutInflater inflater;

    /**
     * Assigned only on the first call to changeChecked and kept afterwards; it is the holder whose
     * check mark each tap hides.
     */
    private ViewHolder oldHolder;

    /**
     * The id of the contract to mark as selected; 0 means the first row is marked.
     */
    private int contractId;

    public PaymentContractsAdapter(ArrayList<ApplicationTicketPayment> list, ChooserContractsListener listener, int contractId) {
        this.list = list;
        this.listener = listener;
        this.contractId = contractId;
    }

    @NonNull
    @Override
    public PaymentContractsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        if (inflater == null) {
            inflater = LayoutInflater.from(viewGroup.getContext());
        }
        return new ViewHolder(inflater.inflate(R.layout.item_contract_chooser, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            ApplicationTicketPayment contract = list.get(position);
            String name = contract.getName();
            // This local holds the contract's name string and shadows the int field, so the field
            // is read below as this.contractId.
            String contractId = contract.getContractName();
            String btkId = contract.getBtkLogin();

            // The contract name is preferred; an empty or null one falls back to the display name,
            // e.g. contractName "" and name "Home" shows "Home".
            if (contractId != null && !contractId.isEmpty()) {
                holder.tvContract.setText(contractId);
            } else {
                holder.tvContract.setText(name);
            }

            // The names "metal" and "ims" are both shown as the localized ims contract name. Any
            // other name is shown unless it equals the localized "all_contracts" text, which hides
            // the secondary line.
            if (!name.equals("metal") && !name.equals("ims")) {
                if (!name.equals(AppKt.getLocalData().getStringForLayoutByKey("all_contracts"))) {
                    holder.tvName.setVisibility(View.VISIBLE);
                    holder.tvName.setText(name);
                } else {
                    holder.tvName.setVisibility(View.GONE);
                }
            } else {
                String imsName = AppKt.getLocalData().getContractName("ims");
                holder.tvName.setVisibility(View.VISIBLE);
                holder.tvName.setText(imsName);
            }

            // An empty or missing btk login hides the number view, so a recycled row never keeps
            // an older number.
            if (btkId != null && !btkId.isEmpty()) {
                holder.tvNumber.setVisibility(View.VISIBLE);
                holder.tvNumber.setText("(" + btkId + ")");
            } else {
                holder.tvNumber.setVisibility(View.GONE);
            }
            // Example: with this.contractId 0, the row at position 0 is checked whatever its
            // contract id is, and every other row is checked only if its contract id is 0.
            if (contract.getContractId() == this.contractId) {
                holder.imgCheck.setVisibility(View.VISIBLE);
            } else {
                if (this.contractId == 0 && position == 0) {
                    holder.imgCheck.setVisibility(View.VISIBLE);
                } else {
                    holder.imgCheck.setVisibility(View.GONE);
                }
            }
            // The listener captures this bind's holder and contract, so a tap reports the item
            // that was bound most recently to the view.
            holder.cnstrItem.setOnClickListener(view -> {
                changeChecked(holder);
                listener.onItemClick(contract);
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the first tap, oldHolder becomes the tapped holder itself, so its check is hidden and
     * then shown again at once; on later taps, the first-tapped holder's check is hidden.
     */
    private void changeChecked(ViewHolder holder) {
        if (oldHolder == null) {
            oldHolder = holder;
        }
        oldHolder.imgCheck.setVisibility(View.GONE);
        holder.imgCheck.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View cnstrItem;
        private View imgCheck;
        private TextView tvContract, tvNumber, tvName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            cnstrItem = itemView.findViewById(R.id.cnstrItem);
            tvContract = itemView.findViewById(by.pribevia.my.R.id.tvContract);
            tvNumber = itemView.findViewById(by.pribevia.my.R.id.tvNumber);
            imgCheck = itemView.findViewById(by.pribevia.my.R.id.imgCheck);
            tvName = itemView.findViewById(by.pribevia.my.R.id.tvName);
        }
    }
}
