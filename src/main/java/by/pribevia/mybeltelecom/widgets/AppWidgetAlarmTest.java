/*
 * Schedules, cancels and wires up repeating widget broadcasts through AlarmManager with a fixed 10
 * s period. startAlarm and stopAlarm must get the same target class, action and request code,
 * because cancel only matches an equal PendingIntent. startREciver registers a TestWidgetReceiver
 * at runtime for the AUTO_UPDATE action.
 */
package by.pribevia.mybeltelecom.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Calendar;

public class AppWidgetAlarmTest {

    private Context mContext;
    private final int ALARM_ID = 0;
    /**
     * Serves as both the first-fire delay and the repeat period, in milliseconds.
     */
    private final int INTERVAL_MILLIS = 10000;

    public AppWidgetAlarmTest(Context mContext) {
        this.mContext = mContext;
    }

    public void startAlarm(Class<?> cls, String dataScheme, int requestCode) {

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MILLISECOND, INTERVAL_MILLIS);

        Intent i = new Intent(mContext, cls);
        i.setAction(dataScheme);
        PendingIntent intervalIntent = PendingIntent.getBroadcast(mContext, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        // RTC alarms use wall-clock time and do not wake a sleeping device. The first one fires 10
        // s after this call, then every 10 s.
        alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), INTERVAL_MILLIS, intervalIntent);
    }

    public void startREciver(){

        TestWidgetReceiver testWidgetReceiver = new TestWidgetReceiver();

        IntentFilter testIntentFilter = new IntentFilter();
        testIntentFilter.addAction("AUTO_UPDATE");
        // A receiver registered this way stays registered until it is unregistered with the same
        // context or that context goes away.
        mContext.registerReceiver(testWidgetReceiver, testIntentFilter);

        Intent intentTest = new Intent(mContext, TestWidgetReceiver.class);
        intentTest.setAction("AUTO_UPDATE");

        PendingIntent.getBroadcast(mContext, 0, intentTest, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void stopAlarm(Class<?> cls, String dataScheme, int requestCode) {

        Intent i = new Intent(mContext, cls);
        i.setAction(dataScheme);
        // Rebuilds a PendingIntent equal to the scheduled one (same class, action and request
        // code) so that cancel finds and removes that alarm.
        PendingIntent intervalIntent = PendingIntent.getBroadcast(mContext, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        alarmManager.cancel(intervalIntent);
    }
}
