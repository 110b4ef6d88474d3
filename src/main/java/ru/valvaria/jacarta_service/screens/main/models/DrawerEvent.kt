/*
 * Closed set of drawer actions, each a singleton: About or Exit.
 */
package ru.valvaria.jacarta_service.screens.main.models

sealed class DrawerEvent {
    object About: DrawerEvent()
    object Exit: DrawerEvent()
}
