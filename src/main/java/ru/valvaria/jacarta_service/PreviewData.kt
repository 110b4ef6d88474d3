/*
 * Holds fixed sample data: five readers covering each transport label and both card states, plus a
 * one-entry placeholder list.
 */
package ru.valvaria.jacarta_service

import ru.valvaria.jacarta_service.screens.readers.models.Reader

internal object PreviewData {
    val readerListPreview = listOf(
        Reader("Aladdin R.D. JaCarta 00 00", "BT ", " CARD_IN"),
        Reader("Aladdin R.D. JaCarta 00 01", "NFC ", " CARD_IN"),
        Reader("Aladdin R.D. JaCarta 00 02", "USB ", " CARD_OUT"),
        Reader("Aladdin R.D. JaCarta 00 03", "BT ", " CARD_OUT"),
        Reader("Aladdin R.D. JaCarta 00 04", "USB ", " CARD_IN")
    )
    /**
     * One entry with a message as its name and empty second and third fields.
     */
    val emptyReader = listOf<Reader>(Reader("No connected readers", "", ""))
}
