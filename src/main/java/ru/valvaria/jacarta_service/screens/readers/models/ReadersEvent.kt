/*
 * Events that either supply a new list of readers or clear it.
 */
package ru.valvaria.jacarta_service.screens.readers.models

sealed class ReadersEvent {

    data class SetReaders(
        val readers: List<Reader>
    ) : ReadersEvent()

    object ClearReaders : ReadersEvent()

}
