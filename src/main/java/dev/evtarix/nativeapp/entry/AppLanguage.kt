/*
 * Interface languages held by EntryState, which defaults to Ru.
 */
package dev.evtarix.nativeapp.entry

enum class AppLanguage { Ru, En }
