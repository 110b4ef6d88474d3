package ru.valvaria.jacarta_service.screens.readers.models

/**
 * Считыватель и его статус
 * [name] имя считывателя.
 *
 * [type] тип считывателя.
 *         USB или BT или NFC
 *
 * [status] статус считывателя.
 *         CARD_IN или CARD_OUT
 *
 */

data class Reader(
    val name: String,
    val type: String,
    val status: String,
)
