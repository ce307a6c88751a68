/*
 * Binds feed entries to rows that show a title and body from each entry's pretty info, plus its
 * creation date. Clicks go through one handler that reads an int position from the clicked view's
 * tag and passes the entry at that position to the listener with flag 0.
 */
package by.pribevia.mybeltelecom.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.rest.models.Feed;

import java.util.ArrayList;

public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> implements View.OnClickListener {
    private ArrayList<Feed> data;
    private LayoutInflater inflater;
    private RVClickListener<Feed> listener;

    public FeedAdapter(ArrayList<Feed> data, RVClickListener<Feed> listener) {
        this.data = data;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            Context context = parent.getContext();
            inflater = LayoutInflater.from(context);
        }
        View v = inflater.inflate(R.layout.item_feed, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Feed item = data.get(position);
        // getPrettyInfo is dereferenced without a null check, so it must be non-null for every
        // entry.
        holder.title.setText(item.getPrettyInfo().getTitle());
        holder.subTitle.setText(item.getPrettyInfo().getBody());
        // If setting the date fails, the error is printed and the row still shows its title and
        // body.
        try {
            holder.date.setText(item.getCreatedAt());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onClick(View view) {
        // Without a listener the click is dropped before the tag is read.
        if (listener == null) return;
        int position = (int) view.getTag();
        listener.onCellClick(data.get(position), view, 0);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView date;
        private TextView title;
        private TextView subTitle;

        public ViewHolder(View view) {
            super(view);
            date = view.findViewById(R.id.date);
            title = view.findViewById(R.id.title);
            subTitle = view.findViewById(by.pribevia.my.R.id.subTitle);
        }
    }
}
