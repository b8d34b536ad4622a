package com.pelberio.mika.about

import java.net.URLEncoder

/** Links to the project's issue tracker, with the device and version filled in. */
object MikaLinks {
    private const val NEW_ISSUE = "https://project.example/issues/new"

    data class Device(
        val manufacturer: String,
        val model: String,
        val androidVersion: String,
        val sdkInt: Int,
        val appVersion: String,
        val build: String,
    )

    /** A new-issue page whose body already names the device, Android and app versions. */
    fun issueUrl(device: Device): String {
        val body = """
            |**What happened**
            |
            |
            |**Device**: ${device.manufacturer} ${device.model}
            |**Android**: ${device.androidVersion} (API ${device.sdkInt})
            |**Mika**: ${device.appVersion} (${device.build})
        """.trimMargin()
        return "$NEW_ISSUE?body=" + URLEncoder.encode(body, "UTF-8").replace("+", "%20")
    }
}
