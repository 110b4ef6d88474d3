/*
 * Walks a Context's ContextWrapper chain to the first T, throwing IllegalStateException when none
 * matches.
 */
@file:JvmName("MainActivityKt")

package ru.valvaria.jacarta_service

import android.content.Context
import android.content.ContextWrapper

inline fun <reified T> Context.findActivity(): T {
    var context = this
    while (context is ContextWrapper) {
        if (context is T) return context
        context = context.baseContext
    }
    throw IllegalStateException("no activity")
}
