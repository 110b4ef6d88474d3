/*
 * Top-level helpers that ask ContextCompat, using the App.instance context, whether runtime
 * permissions are granted, for either a list of names or a single name.
 */
package ru.valvaria.jacarta_service.tools

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import ru.valvaria.jacarta_service.App

fun checkMultiplePermissions(permissions: List<String>): Map<String, Boolean> {

    val listPermissionResultMap: MutableMap<String, Boolean> = HashMap()

    // Duplicate names in the input collapse into one key, and an empty list gives an empty map.
    permissions.forEach { permission ->
        listPermissionResultMap[permission] =
            ContextCompat.checkSelfPermission(
                App.instance,
                permission
            ) == PackageManager.PERMISSION_GRANTED
    }

    return listPermissionResultMap
}

fun checkPermission(permission: String) =
    ContextCompat.checkSelfPermission(
        App.instance,
        permission
    ) == PackageManager.PERMISSION_GRANTED
