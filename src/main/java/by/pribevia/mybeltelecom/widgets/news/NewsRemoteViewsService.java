/*
 * Creates a NewsRemoteViewFactory from the adapter intent set in NewsAppWidget.setList, which
 * carries the news JSON.
 */
package by.pribevia.mybeltelecom.widgets.news;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class NewsRemoteViewsService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new NewsRemoteViewFactory(this, intent);
    }
}
