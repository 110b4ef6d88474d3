/*
 * Draws one reader as an elevated, rounded card row with a type icon, the centered name and a
 * card-presence status image. Type and status strings must match exactly, including a trailing or
 * leading space. Anything unmatched falls back to the transparent drawable, so the row keeps its
 * layout.
 */
package ru.valvaria.jacarta_service.screens.readers.views

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.valvaria.jacarta_service.R
import ru.valvaria.jacarta_service.screens.readers.models.Reader
import ru.valvaria.jacarta_service.theme.montserratRegular

@Composable
fun ReaderCard(
    reader: Reader,
) {
    // The outer surface spaces stacked cards apart; bottom padding is zero, so consecutive cards
    // are separated by the top padding only.
    Surface(
        modifier = Modifier.padding(start = 10.dp, end = 10.dp, top = 10.dp, bottom = 0.dp),
        color = MaterialTheme.colors.surface
    ) {
        Surface(
            modifier = Modifier
                .padding(4.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colors.surface,
            elevation = 3.dp
        ) {
            Row(
                modifier = Modifier.padding(10.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This spacer and the matching one at the row end keep the content symmetric
                // inside the row padding.
                Spacer(Modifier.width(10.dp))

                // Keys end with a space, so "USB" without it matches nothing and shows the
                // transparent drawable instead of an icon.
                val typePainter = when (reader.type) {
                    "BT " -> painterResource(id = R.drawable.ic_bluetooth)
                    "USB " -> painterResource(id = R.drawable.ic_usb)
                    "NFC " -> painterResource(id = R.drawable.ic_nfc)
                    else -> {
                        painterResource(R.drawable.transpanent_draw)
                    }
                }
                Icon(
                    painter = typePainter,
                    tint = MaterialTheme.colors.primary,
                    contentDescription = "Reader type"
                )

                // Weight 1 lets the name take all width the icons leave, and wrapContentSize
                // centers the text inside that space.
                Text(
                    text = reader.name,
                    fontFamily = montserratRegular,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .weight(weight = 1f)
                        .wrapContentSize()
                )

                // Status keys begin with a space: " CARD_IN" gets the in image, while plain
                // "CARD_IN" falls through to the transparent drawable.
                val statusPainter = when (reader.status) {
                    " CARD_IN" -> painterResource(id = R.drawable.ic_card_in)
                    " CARD_OUT" -> painterResource(id = R.drawable.ic_card_out)
                    else -> {
                        painterResource(R.drawable.transpanent_draw)
                    }
                }
                // Unlike the tinted type Icon, the status Image is drawn in the drawable's own
                // colors.
                Image(
                    painter = statusPainter,
                    contentDescription = "Reader status (in or out)"
                )

                Spacer(Modifier.width(10.dp))
            }
        }
    }
}
