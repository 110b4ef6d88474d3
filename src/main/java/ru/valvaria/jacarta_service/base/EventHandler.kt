/*
 * A generic contract for receiving events of type T through one call.
 */
package ru.valvaria.jacarta_service.base

interface EventHandler<T> {
    fun obtainEvent(event: T)
}
