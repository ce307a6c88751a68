/*
 * Shows news items as rows with a title, short content, creation date, an optional first image and
 * an action marker. Images are requested from the Universal Image Loader singleton. Row clicks go
 * through one handler that maps the tagged position back to the NewsItem and calls the listener
 * with flag 0.
 */
package by.pribevia.mybeltelecom.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.rest.models.NewsItem;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> implements View.OnClickListener {
    private ArrayList<NewsItem> newsItemArrayList;
    private LayoutInflater inflater;
    private RVClickListener<NewsItem> listener;

    public NewsAdapter(ArrayList<NewsItem> newsItemArrayList, RVClickListener<NewsItem> listener) {
        this.newsItemArrayList = newsItemArrayList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (inflater == null) {
            Context context = parent.getContext();
            inflater = LayoutInflater.from(context);
        }
        View v = inflater.inflate(R.layout.item_news, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NewsItem item = newsItemArrayList.get(position);
        holder.label.setText(item.getTitle());
        holder.content.setText(item.getShortContent());

        try {
            // Only the first image is loaded, and only when the list is non-empty and the layout
            // has an image view. If the cast or the load throws, the error is printed and binding
            // goes on.
            if (item.getImages() != null && !item.getImages().isEmpty() && holder.image != null) {
                ImageLoader.getInstance().displayImage(((NewsItem.Image) item.getImages().get(0)).getSrc(), holder.image);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.subText.setText(item.getCreatedAt());
        // The position stored here at bind time is what onClick uses to pick the item.
        holder.cell.setTag(position);
        holder.cell.setOnClickListener(this);
        // GONE, not INVISIBLE, so rows without a stock id give up the action's space.
        holder.action.setVisibility(item.getStockId() == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return newsItemArrayList.size();
    }

    @Override
    public void onClick(View view) {
        // With no listener set, the click does nothing.
        if (listener == null) return;
        int position = (int) view.getTag();
        listener.onCellClick(newsItemArrayList.get(position), view, 0);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private View cell;
        private View action;
        private TextView label;
        private TextView content;
        private TextView subText;
        private ImageView image;

        public ViewHolder(View view) {
            super(view);
            cell = view.findViewById(R.id.cell);
            action = view.findViewById(R.id.action);
            label = view.findViewById(R.id.label);
            content = view.findViewById(R.id.content);
            subText = view.findViewById(R.id.subText);
            image = view.findViewById(R.id.image);
        }
    }
}
