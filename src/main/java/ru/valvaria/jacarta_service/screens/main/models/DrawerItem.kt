/*
 * Pairs each drawer menu entry with its display title and the DrawerEvent it fires: Help fires
 * About, and Exit fires Exit.
 */
package ru.valvaria.jacarta_service.screens.main.models

import ru.valvaria.jacarta_service.App
import ru.valvaria.jacarta_service.R

sealed class DrawerItem(
    val title: String,
    val event: DrawerEvent
) {

    /**
     * The title string is read from App.instance only once, when this object is first accessed.
     */
    object Help :
        DrawerItem(
            title = App.instance.getString(R.string.buttonAbout),
            event = DrawerEvent.About
        )
    object Exit :
        DrawerItem(
            title = App.instance.getString(R.string.menuExit),
            event = DrawerEvent.Exit
        )
}
