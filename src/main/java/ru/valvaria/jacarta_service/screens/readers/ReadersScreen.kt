/*
 * Shows the card readers held in ReadersViewModel's LiveData, and for the Empty state shows a
 * single placeholder row carrying a localized no-readers message.
 */
package ru.valvaria.jacarta_service.screens.readers

import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.valvaria.jacarta_service.R
import ru.valvaria.jacarta_service.screens.readers.models.Reader
import ru.valvaria.jacarta_service.screens.readers.models.ReadersState
import ru.valvaria.jacarta_service.screens.readers.views.ReaderList

@Composable
fun ReadersDisplay() {
    val viewModel: ReadersViewModel = viewModel()
    // The else branch covers a null value and draws nothing.
    when (val state = viewModel.readerViewState.observeAsState().value) {
        is ReadersState.ReaderList -> {
            ReaderList(state.readers)
        }
        is ReadersState.Empty -> {
            // Reuses ReaderList with one Reader whose only non-empty argument is the message, so
            // no separate empty-state view is needed.
            ReaderList(listOf(
                Reader(
                    LocalContext.current.getString(R.string.textNoConnectedReaders), "",""
                )
            ))
        }
        else -> {}
    }
}
