package com.pelberio.mika.core.mcp

/** The USB handoff: the phone-side script adb runs, and the PC-side port forward. */
object McpUsb {
    /**
     * A `sh` script for `adb shell sh <path>`: starts the service with [onAction] (or stops it with
     * [offAction] when given `off`), waits for the service to write [connectionFile], and prints it
     * together with the forward the computer needs.
     */
    fun script(
        path: String,
        usbScript: String,
        connectionFile: String,
        component: String,
        onAction: String,
        offAction: String,
        port: Int,
    ): String = """
        |#!/system/bin/sh
        |# Mika computer access over USB: sh $path [off]
        |# This one script replaces the separate start script of earlier versions.
        |rm -f '$usbScript'
        |if [ "${'$'}1" = off ]; then
        |  am start-foreground-service -n '$component' -a '$offAction' >/dev/null
        |  echo "Mika: USB access off"
        |  exit 0
        |fi
        |am start-foreground-service -n '$component' -a '$onAction' >/dev/null || exit 1
        |i=0
        |while [ ! -s '$connectionFile' ]; do
        |  i=${'$'}((i + 1))
        |  if [ ${'$'}i -gt 50 ]; then echo "Mika did not start USB access; open the app and try again." >&2; exit 1; fi
        |  sleep 0.2
        |done
        |cat '$connectionFile'
        |echo
        |echo "On the computer: ${forward(port)}"
        |""".trimMargin()

    fun forward(port: Int): String = "adb forward tcp:$port tcp:$port"
}
