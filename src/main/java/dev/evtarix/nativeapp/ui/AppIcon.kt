/*
 * Draws simple line icons with the Compose canvas. A glyph value picks which shapes to draw, and
 * every shape is given in fixed grid coordinates. One scale transform stretches the grid to
 * whatever size the modifier gives the canvas. The private line helper fixes the stroke width and
 * cap for plain segments, while rectangles, arcs and paths set their own strokes. All shapes use
 * the caller's colour, which defaults to the theme text colour.
 */
package dev.evtarix.nativeapp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform

@Composable
fun AppIcon(glyph: AppGlyph, modifier: Modifier = Modifier, color: Color = EvtarixColors.Text) {
    Canvas(modifier = modifier) {
        // Glyphs are drawn on a 24x24 grid and scaled to the canvas size.
        val sx = size.width / 24f
        val sy = size.height / 24f
        // Scaling about Offset.Zero keeps the grid origin at the canvas top-left corner. Stroke
        // widths are scaled too, so 1.7 becomes 3.4 px at 48 px, and a canvas that is not square
        // stretches strokes unevenly.
        withTransform({ scale(sx, sy, pivot = Offset.Zero) }) {
            when (glyph) {
                AppGlyph.Back -> {
                    // The shaft runs across the middle, and both head strokes start at the tip (5,
                    // 12) so they meet it exactly; Arrow mirrors this with its tip at (19, 12).
                    line(color, 19f, 12f, 5f, 12f)
                    line(color, 5f, 12f, 11f, 6f)
                    line(color, 5f, 12f, 11f, 18f)
                }
                AppGlyph.Arrow -> {
                    line(color, 5f, 12f, 19f, 12f)
                    line(color, 19f, 12f, 13f, 6f)
                    line(color, 19f, 12f, 13f, 18f)
                }
                AppGlyph.Email -> {
                    drawRoundRect(
                        color = color,
                        topLeft = Offset(3f, 5f),
                        size = Size(18f, 14f),
                        cornerRadius = CornerRadius(3f),
                        style = Stroke(width = 1.7f),
                    )
                    line(color, 3f, 7f, 12f, 13f)
                    line(color, 12f, 13f, 21f, 7f)
                }
                AppGlyph.Telegram -> {
                    // Closed outline with a thinner 1.5 stroke; the two lines after it reuse its
                    // corner points (7, 12), (17, 7) and (10, 15) as the inner fold.
                    val path = Path().apply {
                        moveTo(3f, 10f)
                        lineTo(21f, 3f)
                        lineTo(17f, 21f)
                        lineTo(10f, 15f)
                        lineTo(7f, 19f)
                        lineTo(7f, 12f)
                        close()
                    }
                    drawPath(path, color, style = Stroke(width = 1.5f))
                    line(color, 7f, 12f, 17f, 7f)
                    line(color, 17f, 7f, 10f, 15f)
                }
                AppGlyph.Eye -> {
                    val eye = Path().apply {
                        moveTo(2f, 12f)
                        // The two curves meet at (2, 12) and (22, 12); control points at y 4 and y
                        // 20 bulge the top and bottom edges symmetrically about y 12.
                        cubicTo(7f, 4f, 17f, 4f, 22f, 12f)
                        cubicTo(17f, 20f, 7f, 20f, 2f, 12f)
                    }
                    drawPath(eye, color, style = Stroke(width = 1.7f))
                    drawCircle(color, radius = 3f, center = Offset(12f, 12f), style = Stroke(width = 1.7f))
                }
                AppGlyph.Plus -> {
                    line(color, 12f, 5f, 12f, 19f)
                    line(color, 5f, 12f, 19f, 12f)
                }
                AppGlyph.Diary -> {
                    drawRoundRect(color, Offset(5f, 3f), Size(15f, 18f), CornerRadius(2f), style = Stroke(1.7f))
                    line(color, 9f, 3f, 9f, 21f)
                    line(color, 12f, 8f, 17f, 8f)
                    line(color, 12f, 12f, 17f, 12f)
                }
                AppGlyph.Devices -> {
                    drawRoundRect(color, Offset(7f, 6f), Size(10f, 12f), CornerRadius(3f), style = Stroke(1.7f))
                    line(color, 9f, 6f, 9f, 2f)
                    line(color, 15f, 6f, 15f, 2f)
                    line(color, 9f, 18f, 9f, 22f)
                    line(color, 15f, 18f, 15f, 22f)
                }
                AppGlyph.Lock -> {
                    drawRoundRect(color, Offset(5f, 10f), Size(14f, 11f), CornerRadius(2f), style = Stroke(1.7f))
                    // The arc's box spans x 8 to 16 and y 2 to 16, so its centre is (12, 9);
                    // starting at 180 degrees and sweeping 180 draws only the upper half, from (8,
                    // 9) over the top to (16, 9), just above the body at y 10.
                    drawArc(
                        color = color,
                        startAngle = 180f,
                        sweepAngle = 180f,
                        useCenter = false,
                        topLeft = Offset(8f, 2f),
                        size = Size(8f, 14f),
                        style = Stroke(width = 1.7f),
                    )
                    line(color, 12f, 14f, 12f, 17f)
                }
            }
        }
    }
}

/**
 * Round caps let segments that share an end point, such as arrowheads, meet without gaps.
 */
private fun DrawScope.line(color: Color, x1: Float, y1: Float, x2: Float, y2: Float) {
    drawLine(color, Offset(x1, y1), Offset(x2, y2), strokeWidth = 1.7f, cap = StrokeCap.Round)
}
