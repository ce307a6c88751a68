/*
 * Stand-in for the Assist payment SDK's PayEngineListener (ru.galterix.sdk.engine, not served),
 * written from the app's caller (TypesPaymentFragment implements it).
 */
package ru.galterix.sdk.engine;

import android.app.Activity;

import ru.galterix.sdk.storage.AssistTransaction;

/**
 * Result callbacks of a payment, called on the main thread.
 */
public interface PayEngineListener {

    void onFinished(Activity activity, AssistTransaction assistTransaction);

    void onCanceled(Activity activity, AssistTransaction assistTransaction);

    void onFailure(Activity activity, String info);

    void onNetworkError(Activity activity, String error);
}
