/*
 * Immutable pair of nullable identifiers, appId and contractApplicationId, with no behaviour of
 * its own.
 */
package by.pribevia.mybeltelecom.data.eventbus

class AppOptionsEvent(val appId: String?, val contractApplicationId: String?)
