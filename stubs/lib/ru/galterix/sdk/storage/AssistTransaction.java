/*
 * Stand-in for the Assist payment SDK's AssistTransaction (ru.galterix.sdk.storage, not served),
 * written from the app's caller (TypesPaymentFragment reads result and orderNumber).
 */
package ru.galterix.sdk.storage;

import ru.galterix.sdk.AssistResult;

/**
 * One payment and its result.
 */
public class AssistTransaction {

    private final String orderNumber;
    private final AssistResult result;

    public AssistTransaction(String orderNumber, AssistResult result) {
        this.orderNumber = orderNumber;
        this.result = result;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public AssistResult getResult() {
        return result;
    }
}
