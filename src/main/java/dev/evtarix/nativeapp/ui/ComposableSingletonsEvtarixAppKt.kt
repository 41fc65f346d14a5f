package dev.evtarix.nativeapp.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsEvtarixAppKt {
    /**
     * Built once and reused on every use: a 20dp eye in the muted colour.
     */
    val lambda1075133835: @Composable () -> Unit = {
        AppIcon(
            AppGlyph.Eye,
            Modifier.size(20.dp),
            EvtarixColors.Muted,
        )
    }
}
