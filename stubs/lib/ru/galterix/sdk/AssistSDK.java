/*
 * Stand-in for the Assist payment SDK (ru.galterix.sdk), which is not served, written from the
 * app's caller (TypesPaymentFragment). FieldName.java of the same package is in src/main/java.
 *
 * It opens no payment page and charges nothing: every payment ends unpaid, through
 * PayEngineListener.onCanceled with the state CANCELED. APPROVE_FOR_TESTS is the only way to get
 * an approved payment (onFinished with the state APPROVED); only tests may set it.
 */
package ru.galterix.sdk;

import android.app.Activity;

import ru.galterix.sdk.engine.PayEngine;

public class AssistSDK {

    /** Only tests may set this. When true, payments end approved instead of canceled. */
    public static boolean APPROVE_FOR_TESTS = false;

    public static PayEngine getCustomerPayEngine(Activity activity) {
        return new PayEngine();
    }
}
