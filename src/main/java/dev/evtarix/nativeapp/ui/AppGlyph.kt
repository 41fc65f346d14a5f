/*
 * Lists the glyph names as a fixed set of enum constants.
 */
package dev.evtarix.nativeapp.ui

enum class AppGlyph { Back, Arrow, Email, Telegram, Eye, Plus, Diary, Devices, Lock }
