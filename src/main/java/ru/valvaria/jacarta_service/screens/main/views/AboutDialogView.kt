/*
 * Shows an about dialog in Jetpack Compose with the app's name and description, developer and
 * version rows, and three tappable links for the site, the support form and a phone number.
 * AboutAppDialog reads its text from string resources through the local context and passes each
 * link's text through buildLinkString for styling. It then lays everything out inside an
 * AlertDialog whose link taps fire ACTION_VIEW intents. Visibility belongs to the caller, which is
 * told to close the dialog only through the closeDialog callback on the Ok button.
 */
package ru.valvaria.jacarta_service.screens.main.views

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valvaria.jacarta_service.R

/**
 * Wraps the given text in an AnnotatedString with one span running from its start to its end, so
 * the whole text is drawn as an underlined 12 sp link in the theme's primary colour. It has to be
 * composable because it reads MaterialTheme.colors; an empty string yields a span from 0 to 0,
 * which styles nothing.
 */
@Composable
fun buildLinkString(str: String): AnnotatedString {
    return buildAnnotatedString {
        append(str)
        addStyle(
            style = SpanStyle(
                color = MaterialTheme.colors.primary,
                fontSize = 12.sp,
                textDecoration = TextDecoration.Underline
            ),
            start = 0,
            end = str.length
        )
    }
}

/**
 * Takes no visibility flag: the caller decides whether to compose the dialog and must stop
 * composing it once closeDialog runs, otherwise it stays on screen.
 */
@Composable
fun AboutAppDialog(
    closeDialog: () -> Unit
) {
    // Every string below is resolved through this context on each recomposition, and the same
    // context launches the link intents.
    val context = LocalContext.current

    val techSupportHyperLink = context.getString(R.string.techSupportHyperLink)
    val websiteAladdinHyperLink = context.getString(R.string.websiteAladdinHyperLink)

    val aladdinPhone = context.getString(R.string.aladdin_phone)
    // Each link's visible text comes from string resources, while the address it opens is set
    // separately below, so changing one does not change the other.
    val techSupportLink = buildLinkString(techSupportHyperLink)
    val webSiteLink = buildLinkString(websiteAladdinHyperLink)
    val phoneLink = buildLinkString(aladdinPhone)

    // These literals, not the displayed resource strings, are what the site and support taps open.
    val aladdinWebSiteLink = "https://www.vendor.example/"
    val aladdinTechSupportLink = "https://www.vendor.example/support/tickets/create"

    // The empty onDismissRequest ignores back presses and taps outside the dialog, so the Ok
    // button is the only way the dialog asks to be closed.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            Button(
                onClick = closeDialog,
                shape = RoundedCornerShape(10.dp)
            ) {
                Text("Ok")
            }
        },
        title = {
            Column{
                    // This inner column centres the app name and description across the full
                    // width; the Spacer and rows after it sit outside it and keep their own
                    // alignment.
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = context.getString(R.string.app_name),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = context.getString(R.string.jacarta_about_text),
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center
                        )
                    }


                Spacer(Modifier.height(10.dp))
                Column(Modifier.fillMaxWidth()) {
                    // Every info row holds two children under SpaceBetween, which pushes the label
                    // to the left edge and the value to the right; the 6 dp padding separates the
                    // rows.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(context.getString(R.string.developer), fontSize = 12.sp)
                        Text(context.getString(R.string.company_aladdin_name), fontSize = 12.sp)
                    }

                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(context.getString(R.string.version), fontSize = 12.sp)
                        // The version value is a fixed literal in the code rather than a string
                        // resource, so it has to be edited here.
                        Text("87", fontSize = 12.sp)
                    }
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(context.getString(R.string.site), fontSize = 12.sp)
                        Text(
                            webSiteLink,
                            modifier = Modifier.clickable {
                                // ACTION_VIEW on an https URI lets the system choose a handler
                                // such as a browser; the whole link text is the tap target because
                                // clickable is set on this Text.
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(aladdinWebSiteLink)
                                    )
                                )
                            }
                        )
                    }

                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(context.getString(R.string.techSupportForm), fontSize = 12.sp)
                        Text(
                            techSupportLink,
                            modifier = Modifier.clickable {
                                // Follows the same pattern as the site row but opens the support
                                // form address.
                                context.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(aladdinTechSupportLink)
                                    )
                                )
                            }
                        )
                    }

                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(context.getString(R.string.phone), fontSize = 12.sp)
                        Text(
                            phoneLink,
                            modifier = Modifier.clickable {
                                // Unlike the site links, the dialled number is the same resource
                                // text that is displayed, prefixed with "tel:". An ACTION_VIEW
                                // intent on a tel: URI hands the number to a dialer rather than
                                // placing the call. A device with no dialer has none to hand it
                                // to, and the tap then does nothing.
                                try {
                                    context.startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("tel:"+aladdinPhone)
                                        )
                                    )
                                } catch (e: ActivityNotFoundException) {
                                }
                            }
                        )
                    }
                }
            }
        },
        shape = RoundedCornerShape(12.dp)
    )
}
