/*
 * Provides the app's shared Compose building blocks: a card surface, a button with a full-width
 * primary variant, and a labelled single-line text field. Each one takes its colours from
 * EvtarixColors and its text styles from MaterialTheme typography or canonText. PrimaryAction only
 * forwards to CanonButton with the primary look and full width. CanonField shares one remembered
 * interaction source with its BasicTextField, so the focus state it reads can drive the border.
 * Each interactive element gets its test tag from the caller.
 */
package dev.evtarix.nativeapp.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Dark rounded card with an outline and shadow, whose content is stacked in a Column with 16dp
 * gaps; padding is an Int read as dp, and accent adds a coloured stripe at the top.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    padding: Int = 16,
    accent: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(15.dp),
        color = EvtarixColors.Surface,
        tonalElevation = 0.dp,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, EvtarixColors.Outline),
    ) {
        Column(
            modifier = Modifier
                .then(
                    if (accent) {
                        // Three-colour stripe along the top edge, inset on both sides.
                        Modifier.drawBehind {
                            // The stripe sits before the padding modifier in the chain, so it is
                            // drawn across the column's full bounds at y=0, not inside the padded
                            // area.
                            val stripeHeight = 2.dp.toPx()
                            // x starts at the left inset and moves right after each segment. The
                            // inset is subtracted twice from the width so the stripe stops the
                            // same distance from the right edge.
                            var x = 18.dp.toPx()
                            val width = size.width - x * 2
                            // The portions sum to 1.0, so the three segments fill the inset width
                            // exactly. At density 1 and 300px wide: width=264, segments 95.04,
                            // 84.48 and 84.48, and the stripe ends at x=282.
                            listOf(
                                EvtarixColors.Lime to 0.36f,
                                EvtarixColors.Amber to 0.32f,
                                EvtarixColors.Carbs to 0.32f,
                            ).forEach { (color, portion) ->
                                val segmentWidth = width * portion
                                drawRect(color, Offset(x, 0f), Size(segmentWidth, stripeHeight))
                                x += segmentWidth
                            }
                        }
                    } else {
                        // The empty Modifier leaves the chain unchanged for cards without an
                        // accent.
                        Modifier
                    },
                )
                .padding(padding.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * Rounded, clickable box at least 44dp tall, with an optional glyph and a centred label; primary
 * switches the fill, the gradients, the border and the text colour.
 */
@Composable
fun CanonButton(
    label: String,
    tag: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    radius: Int = 11,
    icon: AppGlyph? = null,
    onClick: () -> Unit,
) {
    // The same shape is used for both clip and border, so the fill, the gradients and the outline
    // share the same corners.
    val shape = RoundedCornerShape(radius.dp)
    // Modifier order matters here. alpha dims the whole button when disabled, clip comes before
    // background so the fill is rounded, and padding comes last so the click target includes the
    // padded area.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .alpha(if (enabled) 1f else 0.55f)
            .clip(shape)
            .background(if (primary) Color(0xA30D2A18) else Color(0xC7081C1F))
            .then(
                if (primary) {
                    // These layers draw after the background fill and under the border. A vertical
                    // tint fades from top to bottom, then a radial glow is centred at the bottom
                    // middle. For a 300x44px button the glow centre is (150,44) with a radius of
                    // 198px.
                    Modifier.drawBehind {
                        drawRect(
                            brush = Brush.verticalGradient(
                                listOf(
                                    Color(0x1F9AF329),
                                    Color(0x099AF329),
                                ),
                            ),
                        )
                        drawRect(
                            brush = Brush.radialGradient(
                                listOf(Color(0x2E9AF329), Color.Transparent),
                                center = Offset(size.width / 2f, size.height),
                                radius = size.width * 0.66f,
                            ),
                        )
                    }
                } else {
                    Modifier
                },
            )
            .border(
                1.dp,
                if (primary) EvtarixColors.CtaEdge else EvtarixColors.Outline,
                shape,
            )
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .testTag(tag)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        // A glyph, when given, stands before the label in the label's colour.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The glyph is drawn at 20dp in the same colour as the label.
            icon?.let { AppIcon(it, Modifier.size(20.dp), if (primary) EvtarixColors.CtaInk else EvtarixColors.Text) }
            Text(
                label,
                color = if (primary) EvtarixColors.CtaInk else EvtarixColors.Text,
                style = if (primary) {
                    // Primary labels use labelLarge and the others use bodyLarge.
                    MaterialTheme.typography.labelLarge
                } else {
                    MaterialTheme.typography.bodyLarge
                },
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Always full width and primary, with an icon that must be given; the corner radius stays at
 * CanonButton's default of 11.
 */
@Composable
fun PrimaryAction(label: String, tag: String, icon: AppGlyph, enabled: Boolean = true, onClick: () -> Unit) {
    CanonButton(
        label = label,
        tag = tag,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        primary = true,
        icon = icon,
        onClick = onClick,
    )
}

/**
 * Labelled single-line text input. The caller owns the text: value is shown and edits go to
 * change. error, when set, both colours the border and shows a message below the field.
 */
@Composable
fun CanonField(
    value: String,
    change: (String) -> Unit,
    label: String,
    tag: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    error: String? = null,
    keyboard: KeyboardOptions = KeyboardOptions.Default,
    actions: KeyboardActions = KeyboardActions.Default,
    transformation: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null,
) {
    // Remembered so the same source survives recomposition. It is passed to BasicTextField as
    // interactionSource, which is what makes focused update.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // Error takes priority over focus, so a focused field with an error still shows the error
    // colour. The border is 2dp when focused and 1dp otherwise.
    val border = when {
        error != null -> EvtarixColors.Error
        focused -> EvtarixColors.Lime
        else -> Color(0x57ACFF62)
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Visible label above the field, in muted colour.
        Text(
            label,
            color = EvtarixColors.Muted,
            style = MaterialTheme.typography.labelMedium,
        )
        // BasicTextField brings no styling of its own; the rounded background, border and padding
        // all come from decorationBox.
        BasicTextField(
            value = value,
            onValueChange = change,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 46.dp)
                .testTag(tag)
                .semantics {
                    // The label is repeated as the content description so accessibility services
                    // and tests can identify the field.
                    contentDescription = label
                },
            enabled = enabled,
            textStyle = canonText(16, 22).copy(color = EvtarixColors.Text),
            keyboardOptions = keyboard,
            keyboardActions = actions,
            singleLine = true,
            visualTransformation = transformation,
            interactionSource = interaction,
            cursorBrush = SolidColor(EvtarixColors.Lime),
            decorationBox = { innerField ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 46.dp)
                        .background(Color(0xC7081C1F), RoundedCornerShape(11.dp))
                        .border(if (focused) 2.dp else 1.dp, border, RoundedCornerShape(11.dp))
                        .padding(start = 12.dp, end = if (trailing == null) 12.dp else 0.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the text area all the remaining width, pushing any trailing
                    // content to the end. The row drops its end padding when trailing is present
                    // so that content can sit flush against the edge.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // BasicTextField expects the decoration box to place the inner field
                        // exactly once.
                        innerField()
                    }
                    // Optional trailing content is placed after the text, inside the bordered row.
                    trailing?.invoke()
                }
            },
        )
        // The message appears below the field only while error is non-null; null hides it.
        error?.let {
            Text(
                text = it,
                color = EvtarixColors.Error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
