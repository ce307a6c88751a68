/*
 * Carries a fetched news list from NewsAppWidget's callback, posted sticky on EventBus, to
 * NewsRemoteViewFactory, which copies it into its own list.
 */
package by.pribevia.mybeltelecom.widgets.news;

import by.pribevia.mybeltelecom.rest.models.NewsItem;

import java.util.ArrayList;

public class UpdateNewsEvent {
    private ArrayList<NewsItem> newsItemArrayList;

    public UpdateNewsEvent(ArrayList<NewsItem> newsItemArrayList) {
        this.newsItemArrayList = newsItemArrayList;
    }

    public ArrayList<NewsItem> getNewsItemArrayList() {
        return newsItemArrayList;
    }
}
