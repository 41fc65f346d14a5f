package dev.evtarix.nativeapp.data

class `MealDraft$$ExternalSyntheticBackportWithForwarding0`
