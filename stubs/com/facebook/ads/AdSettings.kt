/* Stand-in for the Meta Audience Network settings (not rebuilt here): keeps the test devices. */
package com.facebook.ads

object AdSettings {
    val testDevices = mutableSetOf<String>()

    @JvmStatic
    fun addTestDevice(hash: String) {
        testDevices += hash
    }
}
