/*
 * Builds the app's Material 3 theme from the shared palette and the bundled Inter font. The font
 * family feeds canonText, which produces every style in the typography set. EvtarixTheme passes
 * the dark color scheme and the typography together to MaterialTheme, and also wraps content in a
 * Surface so plain text and backgrounds pick up the palette.
 */
package dev.evtarix.nativeapp.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import dev.evtarix.nativeapp.R

/**
 * Only three weights are registered, and the styles below ask for just Normal or Medium.
 */
val Inter: FontFamily = FontFamily(
    Font(R.font.inter_300, FontWeight.Light),
    Font(R.font.inter_400, FontWeight.Normal),
    Font(R.font.inter_500, FontWeight.Medium),
)

/**
 * primaryContainer is the only color here not taken from EvtarixColors; roles not named keep the
 * darkColorScheme defaults.
 */
private val Colors: ColorScheme = darkColorScheme(
    primary = EvtarixColors.Lime,
    onPrimary = EvtarixColors.Background,
    primaryContainer = Color(0xFF143523),
    onPrimaryContainer = EvtarixColors.CtaInk,
    background = EvtarixColors.Background,
    onBackground = EvtarixColors.Text,
    surface = EvtarixColors.Surface,
    onSurface = EvtarixColors.Text,
    surfaceVariant = EvtarixColors.SurfaceRaised,
    onSurfaceVariant = EvtarixColors.Muted,
    error = EvtarixColors.Error,
    outline = EvtarixColors.Outline,
)

private val AppTypography = Typography(
    displaySmall = canonText(32, 40, FontWeight.Medium),
    headlineLarge = canonText(32, 40, FontWeight.Medium),
    headlineSmall = canonText(24, 30, FontWeight.Medium),
    titleLarge = canonText(20, 28, FontWeight.Medium),
    titleMedium = canonText(17, 24, FontWeight.Medium),
    bodyLarge = canonText(15, 24),
    bodyMedium = canonText(15, 23),
    bodySmall = canonText(13, 20),
    labelLarge = canonText(15, 21, FontWeight.Medium),
    labelMedium = canonText(13, 18),
    labelSmall = canonText(11, 16),
)

/**
 * Letter spacing is set to zero for every style; for example canonText(15, 23) gives 15sp Inter at
 * Normal weight on a 23sp line.
 */
fun canonText(size: Int, height: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(
    fontFamily = Inter,
    fontSize = size.sp,
    lineHeight = height.sp,
    fontWeight = weight,
    letterSpacing = 0.sp,
)

@Composable
fun EvtarixTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Colors, typography = AppTypography) {
        Surface(color = EvtarixColors.Background, contentColor = EvtarixColors.Text, content = content)
    }
}
