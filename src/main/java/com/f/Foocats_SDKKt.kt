/*
 * Sets up SDK logging and event handling. Napier gets a logcat logger first, then an array of five
 * handler providers is registered on the EventHub bus in one call, and an info line marks
 * completion.
 */
@file:JvmName("Foocats_SDKKt")
@file:JvmMultifileClass

package com.f

import app.core.EventHub
import app.core.HandlerProvider
import app.core.LogcatAntilog
import app.core.LoginEventHandler
import app.core.StartupHandler
import app.core.ChargeManager
import app.core.BannerEventHandler
import app.core.SocialInviteHandler
import io.github.aakira.napier.Napier

fun mainSDKInit() {
    Napier.base(LogcatAntilog())
    val handlers = arrayOf<HandlerProvider>(
        StartupHandler(),
        LoginEventHandler(),
        ChargeManager(),
        BannerEventHandler(),
        SocialInviteHandler(),
    )
    EventHub.bus.register(handlers)
    Napier.i { Foocats_SDK::class.simpleName + "::mainSDKInit" }
}
