/*
 * Supplies encryption and decryption keys and can delete them.
 */
package dev.evtarix.nativeapp.data

import javax.crypto.SecretKey

interface SessionKey {
    fun encryptionKey(): SecretKey
    fun decryptionKey(): SecretKey
    fun delete()
}
