/*
 * Declares the suspending calls the app makes: a service check, an email code challenge followed
 * by verification or a password login, either of which yields a SessionGrant, and
 * secret-authorized session, profile, dated diary, meal saving and logout.
 */
package dev.evtarix.nativeapp.data

import java.time.LocalDate

interface NativeApi {
    suspend fun checkService()
    suspend fun startEmail(email: String): EmailChallenge
    suspend fun verifyEmail(challenge: EmailChallenge, code: String): SessionGrant
    suspend fun passwordLogin(email: String, password: String): SessionGrant
    suspend fun session(secret: SessionSecret): DeviceSession
    suspend fun profile(secret: SessionSecret): AccountProfile
    suspend fun diary(secret: SessionSecret, date: LocalDate): DiaryDay
    suspend fun saveMeal(secret: SessionSecret, pending: PendingMeal): MealReceipt
    suspend fun logout(secret: SessionSecret)
}
