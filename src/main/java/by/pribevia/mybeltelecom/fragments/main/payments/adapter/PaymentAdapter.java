/*
 * Shows payment records in a RecyclerView, one item_payment row each, and passes row taps to an
 * RVClickListener together with the tapped PaymentItem. When binding, each row gets a title and
 * subtitle from its item's contract. For rows with no contract or a phone-metal contract, those
 * two texts come instead from the single ApplicationTicketPayment given to the constructor, if one
 * was given. The bound position is stored as the row's tag so that the shared onClick can look the
 * item up again. The payment type, creation date and amount followed by a localized currency word
 * fill the rest of the row.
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
import by.pribevia.mybeltelecom.adapters.RVClickListener;
import by.pribevia.mybeltelecom.rest.models.Application;
import by.pribevia.mybeltelecom.rest.models.PaymentItem;
import by.pribevia.mybeltelecom.rest.models.response.ApplicationTicketPayment;

import java.util.ArrayList;

/**
 * The adapter itself is the click listener for every row, so a single onClick serves all cells and
 * tells them apart by tag.
 */
public class PaymentAdapter extends RecyclerView.Adapter<PaymentAdapter.ViewHolder> implements View.OnClickListener{

    private ArrayList<PaymentItem> paymentItemArrayList;
    private RVClickListener<PaymentItem> clickListener;
    private LayoutInflater inflater;
    /**
     * Null when the two-argument constructor is used; phone-metal and contract-less rows then fall
     * back to the contract's own login or stay blank.
     */
    private ApplicationTicketPayment payment;

    public PaymentAdapter(ArrayList<PaymentItem> paymentItemArrayList, RVClickListener clickListener) {
        this.paymentItemArrayList = paymentItemArrayList;
        this.clickListener = clickListener;
    }

    public PaymentAdapter(ArrayList<PaymentItem> paymentItemArrayList, RVClickListener clickListener, ApplicationTicketPayment payment) {
        this.paymentItemArrayList = paymentItemArrayList;
        this.clickListener = clickListener;
        this.payment = payment;
    }

    @NonNull
    @Override
    public PaymentAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The inflater is created once from the first parent's context and reused for every later
        // row.
        if (inflater == null) {
            inflater = LayoutInflater.from(viewGroup.getContext());
        }
        return new ViewHolder(inflater.inflate(R.layout.item_payment, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PaymentAdapter.ViewHolder viewHolder, int i) {
        try {
            // The tag holds the adapter position as an Integer, which onClick unboxes to find the
            // item.
            viewHolder.cell.setTag(i);
            viewHolder.cell.setOnClickListener(this);
            // Holders are recycled, so both texts are cleared first; a branch below that sets
            // nothing leaves them blank, e.g. a row with no contract and no payment shows an empty
            // title and subtitle.
            viewHolder.title.setText("");
            viewHolder.subTitle.setText("");
            PaymentItem paymentItem = paymentItemArrayList.get(i);
            ApplicationTicketPayment payment = this.payment;

            // Rows here use the shared payment if present; without it, only a contract whose
            // application list is non-null and empty gets a label: the localized ims contract name
            // plus the contract login.
            if (paymentItem.getContract() == null || paymentItem.getContract().isPhoneMetal()) {
                if (payment != null) {
                    String contractName = payment.getName();
                    // The raw name "metal" is replaced by the localized contract name stored under
                    // the ims key; any other name is shown as is.
                    if ("metal".equals(contractName)) {
                        contractName = AppKt.getLocalData().getContractName("ims");
                    }
                    viewHolder.title.setText(contractName);
                    viewHolder.subTitle.setText(payment.getBtkLogin());
                } else if (paymentItem.getContract() != null && paymentItem.getContract().getApplications() != null && paymentItem.getContract().getApplications().isEmpty()) {
                    String contractName = AppKt.getLocalData().getContractName("ims");
                    viewHolder.title.setText(contractName);
                    viewHolder.subTitle.setText(paymentItem.getContract().getLogin());
                }
            } else {
                if (paymentItem.getContract().isPhoneMetal()){

                    if (payment != null) {
                        String contractName = payment.getName();
                        if ("metal".equals(contractName)) {
                            contractName = AppKt.getLocalData().getContractName("ims");
                        }
                        viewHolder.title.setText(contractName);
                        viewHolder.subTitle.setText(payment.getBtkLogin());
                    } else {
                        viewHolder.title.setText(paymentItem.getContract().getLogin());
                    }
                } else {
                    // Ordinary contracts show the tariff name of the first application, and the
                    // title stays blank if that application, its tariff or the tariff name is
                    // null; a contract with a null or empty application list shows its own name
                    // instead.
                    if (paymentItem.getContract().getApplications() != null && !paymentItem.getContract().getApplications().isEmpty()) {
                        Application application = paymentItem.getContract().getApplications().get(0);
                        if (application != null) {
                            if (application.getTariff() != null && application.getTariff().getName() != null) {
                                viewHolder.title.setText(application.getTariff().getName());
                            }
                        }
                    } else {
                        if (paymentItem.getContract().getName() != null) {
                            viewHolder.title.setText(paymentItem.getContract().getName());
                        }
                    }
                }
                // The btk id becomes the subtitle only when present; otherwise the subtitle stays
                // cleared.
                if (paymentItem.getContract().getBtkId() != null) {
                    viewHolder.subTitle.setText(paymentItem.getContract().getBtkId());
                }
            }

            String typePayment = paymentItem.getType();
            // A payment with no type shows a fixed default label instead of an empty field.
            if (typePayment == null) {
                viewHolder.txtType.setText("Банковская карта");
            } else {
                viewHolder.txtType.setText(typePayment);
            }
            viewHolder.date.setText(paymentItem.getCreatedAt());
            // The amount is joined to the localized "rub" string with one space, e.g. an amount of
            // 25 gives "25 " followed by that string.
            viewHolder.amount.setText((paymentItem.getAmount() + " " + AppKt.getLocalData().getStringForLayoutByKey("rub")));
        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public int getItemCount() {
        return paymentItemArrayList.size();
    }

    @Override
    public void onClick(View view) {
        if (clickListener == null) {
            return;
        }

        // A tap on the row bound at position 3 delivers paymentItemArrayList.get(3); the
        // listener's third argument is always 0.
        int pos = (int) view.getTag();

        clickListener.onCellClick(paymentItemArrayList.get(pos), view, 0);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView title,
                subTitle,
                txtType,
                date,
                amount;

        private View cell;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.title);
            // This id comes from by.pribevia.my.R, not this package's R.
            subTitle = (TextView)itemView.findViewById(by.pribevia.my.R.id.subTitle);
            txtType = (TextView)itemView.findViewById(R.id.txtType);
            date = (TextView)itemView.findViewById(R.id.date);
            amount = (TextView)itemView.findViewById(R.id.amount);
            cell = itemView.findViewById(R.id.cell);
        }
    }
}
