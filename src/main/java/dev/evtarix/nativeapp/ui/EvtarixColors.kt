/*
 * Holds the app's fixed palette as Compose Color constants, which EvtarixTheme maps into a dark
 * Material color scheme and also uses directly for the root surface.
 */
package dev.evtarix.nativeapp.ui

import androidx.compose.ui.graphics.Color

object EvtarixColors {
    val Background = Color(0xFF061014)
    val Surface = Color(0xF0061518)
    val SurfaceRaised = Color(0xDB102428)
    val Lime = Color(0xFF9AF329)
    val Text = Color(0xF0F5F6F2)
    val Muted = Color(0x9EE5EBE2)
    val Outline = Color(0x26ACFF62)
    val Amber = Color(0xF2FFC25A)
    val Error = Color(0xFFFF9A78)
    val Protein = Color(0xF5E8F2EC)
    val Carbs = Color(0xF57ADCFF)
    val CtaInk = Color(0xFAD3FF9F)
    val CtaEdge = Color(0x6B9AF329)
}
