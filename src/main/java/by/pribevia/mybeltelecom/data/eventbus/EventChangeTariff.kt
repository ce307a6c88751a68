/*
 * Empty class with no fields, so an instance tells a receiver nothing beyond its type.
 */
package by.pribevia.mybeltelecom.data.eventbus

class EventChangeTariff
