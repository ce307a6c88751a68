/*
 * Shows a list of payment-contract type names with check marks and reports the tapped row's
 * position to an OnPaymentContractsTypeListener. The isFromBtk flag decides the starting marks:
 * only the first row, or every row but the first. On a tap, changeChecked updates the marks in the
 * UI before the position is passed to the listener.
 */
package by.pribevia.mybeltelecom.fragments.main.payments.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.rest.models.response.ApplicationTicketPayment;

import java.util.ArrayList;

public class PaymentContractsTypeAdapter extends RecyclerView.Adapter<PaymentContractsTypeAdapter.ViewHolder> {

    private ArrayList<ApplicationTicketPayment> list;
    private OnPaymentContractsTypeListener listener;
    private LayoutInflater inflater;

    /**
     * Chooses which rows start checked; see setChecked.
     */
    private boolean isFromBtk;

    /**
     * Assigned only on the first call to changeChecked and kept afterwards.
     */
    private ViewHolder oldHolder;

    public PaymentContractsTypeAdapter(ArrayList<ApplicationTicketPayment> list, OnPaymentContractsTypeListener listener, boolean isFromBtk) {
        this.list = list;
        this.listener = listener;
        this.isFromBtk = isFromBtk;
    }

    @NonNull
    @Override
    public PaymentContractsTypeAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        if (inflater == null) {
            inflater = LayoutInflater.from(viewGroup.getContext());
        }
        return new PaymentContractsTypeAdapter.ViewHolder(inflater.inflate(R.layout.item_payment_contract, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ApplicationTicketPayment typeItem = list.get(position);
        holder.title.setText(typeItem.getName());
        setChecked(position, holder);
        // The listener captures the position from this bind, so a tap reports the index the holder
        // had when it was last bound.
        holder.cell.setOnClickListener(view -> {
            changeChecked(holder);
            listener.onItemClick(position);
        });
    }

    /**
     * On the first tap, oldHolder is the tapped holder, so its check is hidden and then shown;
     * later taps hide the check on that first-tapped holder.
     */
    private void changeChecked(ViewHolder holder) {
        if (oldHolder == null) {
            oldHolder = holder;
        }
        oldHolder.imgCheck.setVisibility(View.GONE);
        holder.imgCheck.setVisibility(View.VISIBLE);
    }

    /**
     * Position 0 is checked only when isFromBtk is true, and every other position only when it is
     * false; e.g. with three rows and isFromBtk false, rows 1 and 2 are checked and row 0 is not.
     */
    private void setChecked(int position, ViewHolder holder) {
        if (position == 0) {
            if (isFromBtk) {
                holder.imgCheck.setVisibility(View.VISIBLE);
            } else {
                holder.imgCheck.setVisibility(View.GONE);
            }
        } else {
            if (!isFromBtk) {
                holder.imgCheck.setVisibility(View.VISIBLE);
            } else {
                holder.imgCheck.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private View cell;
        private View imgCheck;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.title);
            cell = itemView.findViewById(R.id.cell);
            imgCheck = itemView.findViewById(by.pribevia.my.R.id.imgCheck);
        }
    }

    public interface OnPaymentContractsTypeListener {
         void onItemClick(int position);
    }
}
