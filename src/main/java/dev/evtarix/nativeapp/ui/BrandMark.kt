/*
 * Shows the brand eye drawable as an image with a null content description, so screen readers skip
 * it as decoration.
 */
package dev.evtarix.nativeapp.ui

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import dev.evtarix.nativeapp.R

@Composable
fun BrandMark(modifier: Modifier = Modifier) {
    Image(painterResource(R.drawable.evtarix_eye), contentDescription = null, modifier = modifier)
}
