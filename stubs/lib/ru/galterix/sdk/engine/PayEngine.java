/*
 * Stand-in for the Assist payment SDK's pay engine (ru.galterix.sdk.engine, not served), written
 * from the app's caller (TypesPaymentFragment.preparePayment). See AssistSDK: it charges nothing,
 * and every payment ends unpaid (canceled).
 */
package ru.galterix.sdk.engine;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import ru.galterix.sdk.AssistPaymentData;
import ru.galterix.sdk.AssistResult;
import ru.galterix.sdk.storage.AssistTransaction;

public class PayEngine {

    private String serverURL;
    private PayEngineListener engineListener;

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public void setEngineListener(PayEngineListener engineListener) {
        this.engineListener = engineListener;
    }

    /**
     * Answers later on the main thread, as the real payment page would when the user leaves it
     * unpaid: onCanceled with the state CANCELED. The third argument is not used here.
     */
    public void payWeb(final Activity activity, AssistPaymentData data, boolean option) {
        final PayEngineListener listener = engineListener;
        final AssistTransaction transaction = new AssistTransaction(data.getOrderNumber(),
                new AssistResult(AssistResult.OrderState.CANCELED));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCanceled(activity, transaction);
            }
        });
    }
}
