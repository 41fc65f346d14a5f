package dev.evtarix.nativeapp.data

import java.time.ZoneId

data class AccountProfile(
    val timezone: ZoneId,
)
