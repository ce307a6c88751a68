/*
 * Wraps one changeable Boolean, isUpdating, which has no default and must be given at
 * construction.
 */
package by.pribevia.mybeltelecom.data.eventbus

class UpdateBalanceEventStatus (
        var isUpdating:Boolean
)
