/*
 * Stand-in for the Assist payment SDK's payment result (ru.galterix.sdk, not served), written from
 * the app's caller (TypesPaymentFragment reads result.orderState.toText()).
 */
package ru.galterix.sdk;

import java.util.Locale;

public class AssistResult {

    public enum OrderState {
        APPROVED("Оплачен", "Approved"),
        CANCELED("Отменен", "Canceled");

        private final String ru;
        private final String en;

        OrderState(String ru, String en) {
            this.ru = ru;
            this.en = en;
        }

        /** English only when the default locale is English; any other language gets Russian. */
        public String toText() {
            return "en".equals(Locale.getDefault().getLanguage()) ? en : ru;
        }
    }

    private final OrderState orderState;

    public AssistResult(OrderState orderState) {
        this.orderState = orderState;
    }

    public OrderState getOrderState() {
        return orderState;
    }
}
