package dev.evtarix.nativeapp.shared

import kotlin.jvm.internal.FunctionReferenceImpl

private class NotificationPermissionReference(
    receiver: Any?
) : FunctionReferenceImpl(
    0,
    receiver,
    NotificationRuntime::class.java,
    "permission",
    "permission()Ljava/lang/String;",
    0
), () -> Any? {
    /**
     * The receiver must be a NotificationRuntime, or invoke throws ClassCastException.
     */
    override fun invoke(): String =
        (receiver as NotificationRuntime).permission()
}
