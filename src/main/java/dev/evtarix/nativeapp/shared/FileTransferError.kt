/*
 * An exception whose message is its code string, also kept as a property.
 */
package dev.evtarix.nativeapp.shared

internal class FileTransferError(val code: String) : Exception(code)
