/*
 * Supplies the rows of the news widget's list. The constructor parses the JSON list that
 * NewsAppWidget.setList put into the service intent. After that, a sticky UpdateNewsEvent received
 * while registered replaces the list contents. getCount and getViewAt read that list; each row
 * shows the title, short text, date and, if present, the first image, plus a fill-in intent
 * carrying the item.
 */
package by.pribevia.mybeltelecom.widgets.news;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import by.pribevia.mybeltelecom.R;
import by.pribevia.mybeltelecom.rest.models.NewsItem;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NewsRemoteViewFactory implements RemoteViewsService.RemoteViewsFactory {
    private ArrayList<NewsItem> newsItemArrayList;
    private Context context;

    public NewsRemoteViewFactory(Context applicationContext, Intent intent) {
        context = applicationContext;
        final String data = intent.getStringExtra(NewsAppWidget.NEWS_LIST_DATA);
        GsonBuilder gsonb = new GsonBuilder();
        gsonb.setDateFormat("yyyy-MM-dd HH:mm:ss");
        Gson gson = gsonb.create();
        java.lang.reflect.Type listType = new TypeToken<ArrayList<NewsItem>>() {
        }.getType();
        // The date pattern must match the one NewsAppWidget.setList serializes with.
        newsItemArrayList = gson.fromJson(data, listType);
    }

    @Override
    public void onCreate() {
        // The check prevents a second registration of the same factory with the bus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDataSetChanged() {
    }

    @Override
    public void onDestroy() {
        // Unregisters so the bus no longer delivers events to this factory once the framework
        // discards it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sticky delivery hands over the newest posted list even if it was posted before registration.
     * The method is synchronized with getCount and the read in getViewAt, so rows never see a
     * half-replaced list, which is copied in place rather than reassigned.
     */
    @Subscribe(sticky = true)
    public synchronized void onMessageEvent(UpdateNewsEvent updateNewsEvent) {
        newsItemArrayList.clear();
        newsItemArrayList.addAll(updateNewsEvent.getNewsItemArrayList());
        if (updateNewsEvent != null) {
            EventBus.getDefault().removeStickyEvent(updateNewsEvent);
        }
    }

    @Override
    public synchronized int getCount() {
        return newsItemArrayList.size();
    }

    @Override
    public RemoteViews getLoadingView() {
        return new RemoteViews(context.getPackageName(), R.layout.item_loading_view_widget);
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // Any exception for a row, such as an out-of-range position after the list shrank, is
        // printed, and the layout is returned without its texts set.
        final RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.item_news_widget);
        try {
            NewsItem item;
            synchronized (this) {
                item = newsItemArrayList.get(position);
            }
            remoteView.setTextViewText(R.id.labelWidget, item.getTitle());
            remoteView.setTextViewText(R.id.subTextWidgetNews, item.getShortContent());
            remoteView.setTextViewText(R.id.newsDateWidget, item.getCreatedAt());
            if (item.getImages() != null && !item.getImages().isEmpty()) {
                remoteView.setViewVisibility(R.id.imageWidget, View.VISIBLE);
                // loadImageSync blocks this call until the first image's bitmap is loaded.
                remoteView.setImageViewBitmap(R.id.imageWidget, ImageLoader.getInstance().loadImageSync(item.getImages().get(0).getSrc()));
            } else {
                remoteView.setViewVisibility(R.id.imageWidget, View.GONE);
            }
            // Merged into the template from NewsAppWidget.setListClick when the cell is tapped, so
            // SplashActivity receives the tapped item under NEWS_SCREEN.
            remoteView.setOnClickFillInIntent(R.id.cellNews, new Intent().putExtra(NewsAppWidget.NEWS_SCREEN, item));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return remoteView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, so they stay the same per item only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
