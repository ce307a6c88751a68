/*
 * Top-level non-null accessors for the App companion singletons: each is cached on first read, and
 * reading one before App.onCreate has set it throws a NullPointerException from the !!.
 */
@file:JvmName("AppKt")

package by.pribevia.mybeltelecom

import by.pribevia.mybeltelecom.data.LocalData
import by.pribevia.mybeltelecom.data.LocaleManager
import by.pribevia.mybeltelecom.fcm.PusherSocket

val pusher: PusherSocket by lazy { App.pusher!! }

val localData: LocalData by lazy { App.localData!! }

val localeManager: LocaleManager by lazy { App.localeManager!! }
