/*
 * Pages that EntryState.page can hold; EntryFlow.open switches between them.
 */
package dev.evtarix.nativeapp.entry

enum class EntryPage {
  Welcome, Password, EmailCode, VerifyCode, Preview, PreviewMeal,
  SessionGate, Diary, AddMeal
}
