/*
 * Shows a scrollable column of ReaderCard items, one per Reader, and two phone-sized previews that
 * feed the list with sample data from PreviewData.
 */
package ru.valvaria.jacarta_service.screens.readers.views

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import ru.valvaria.jacarta_service.PreviewData
import ru.valvaria.jacarta_service.screens.readers.models.Reader

@Composable
fun ReaderList(readers: List<Reader>) {
    LazyColumn {
        // items composes cards lazily as they scroll into view, and an empty list gives a column
        // with no children.
        items(readers) { reader ->
            ReaderCard(reader = reader)
        }
    }
}

@Preview(device = Devices.PHONE)
@Composable
fun ReadersPreview() {
    ReaderList(readers = PreviewData.readerListPreview)
}

@Preview(device = Devices.PHONE)
@Composable
fun EmptyPreview() {
    ReaderList(readers = PreviewData.emptyReader)
}
