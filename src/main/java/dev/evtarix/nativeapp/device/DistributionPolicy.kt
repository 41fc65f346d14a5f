/*
 * Maps a distribution channel string to update and store behaviour.
 */
package dev.evtarix.nativeapp.device

object DistributionPolicy {
    /**
     * Only direct_apk allows external updates; any other string gives false.
     */
    fun externalUpdates(channel: String): Boolean = channel == "direct_apk"

    /**
     * Returns null for any channel outside the five store keys, direct_apk included.
     */
    fun storeName(channel: String): String? =
        when (channel) {
            "google_play" -> "Google Play"
            "appgallery" -> "Huawei AppGallery"
            "galaxy_store" -> "Samsung Galaxy Store"
            "getapps" -> "Xiaomi GetApps"
            "rustore" -> "RuStore"
            else -> null
        }
}
