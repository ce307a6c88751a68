package by.pribevia.mybeltelecom.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import by.pribevia.mybeltelecom.utils.Utils;

/**
 * Registered at run time for USER_PRESENT, which manifest receivers no longer get from Android 8
 * on: unlocking the device refreshes every home-screen widget.
 */
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            Utils.updateWidgets(context);
            Utils.updateWidgetsNews(context);
            Utils.updateWidgetsSingleContract(context);
        }
    }
}
