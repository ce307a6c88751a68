/*
 * Callback that receives the ApplicationTicketPayment item the user clicked in a chooser.
 */
package by.pribevia.mybeltelecom.ui;

import by.pribevia.mybeltelecom.rest.models.response.ApplicationTicketPayment;

public interface ChooserContractsListener {
    void onItemClick(ApplicationTicketPayment applicationTicketPayment);
}
