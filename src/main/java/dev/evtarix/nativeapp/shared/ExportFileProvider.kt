/*
 * Subclasses FileProvider with no overrides, so all behavior comes from androidx.
 */
package dev.evtarix.nativeapp.shared

import androidx.core.content.FileProvider

internal class ExportFileProvider : FileProvider()
