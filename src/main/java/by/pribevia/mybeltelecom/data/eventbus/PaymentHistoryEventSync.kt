/*
 * Empty class with no fields, so an instance carries no data and only its type can be told apart.
 */
package by.pribevia.mybeltelecom.data.eventbus

class PaymentHistoryEventSync
