/*
 * Exception whose message is its failure kind, with retry seconds defaulting to zero.
 */
package dev.evtarix.nativeapp.data

class NativeFailure(
    val kind: FailureKind,
    val retrySeconds: Int = 0,
) : Exception(kind.name)
