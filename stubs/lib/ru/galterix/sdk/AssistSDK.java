/*
 * Stand-in for the Assist payment SDK (ru.galterix.sdk), which is not served, written from the
 * app's caller (TypesPaymentFragment). FieldName.java of the same package is in src/main/java.
 *
 * It opens no payment page and charges nothing: every payment ends unpaid, through
 * PayEngineListener.onCanceled with the state CANCELED.
 */
package ru.galterix.sdk;

import android.app.Activity;

import ru.galterix.sdk.engine.PayEngine;

public class AssistSDK {

    public static PayEngine getCustomerPayEngine(Activity activity) {
        return new PayEngine();
    }
}
