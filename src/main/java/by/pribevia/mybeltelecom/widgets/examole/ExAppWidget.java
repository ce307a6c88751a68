/*
 * Fills each placed widget's single text view with a title stored per widget ID by
 * ExAppWidgetConfigureActivity, and deletes that stored title when the widget is removed. onUpdate
 * redraws every ID the host passes in, while onEnabled and onDisabled do nothing.
 */
package by.pribevia.mybeltelecom.widgets.examole;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import by.pribevia.mybeltelecom.R;

/**
 * Implementation of App Widget functionality.
 */
public class ExAppWidget extends AppWidgetProvider {

    /**
     * Builds a fresh RemoteViews and pushes it for one ID. Any failure, including one while
     * loading the title, is only printed, so the widget keeps its previous content.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        try {
            CharSequence widgetText = ExAppWidgetConfigureActivity.loadTitlePref(context, appWidgetId);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ex_app_widget);
            views.setTextViewText(R.id.appwidget_text, widgetText);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            ExAppWidgetConfigureActivity.deleteTitlePref(context, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }
}
