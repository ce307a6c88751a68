/*
 * Filters broadcasts by action and passes only the news auto-update one to
 * Utils.updateWidgetsNews; any other action is ignored.
 */
package by.pribevia.mybeltelecom.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import by.pribevia.mybeltelecom.utils.Utils;
import by.pribevia.mybeltelecom.widgets.news.NewsAppWidget;

/**
 * Receives the periodic "AUTO_UPDATE" broadcast and refreshes the news widgets.
 */
public class TestWidgetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Comparing from the constant keeps a null action false.
        if (NewsAppWidget.ACTION_AUTO_UPDATE_NEWS.equals(intent.getAction())) {
            Utils.updateWidgetsNews(context);
        }
    }
}
