/*
 * Screen states: a list of readers to show, or nothing.
 */
package ru.valvaria.jacarta_service.screens.readers.models

sealed class ReadersState {

    data class ReaderList(
        val readers: List<Reader>
    ) : ReadersState()

    object Empty : ReadersState()

}
