package com.pelberio.mika.cap.phone.shell

import android.content.Context
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.util.Log

/** How the helper is started in the shell and how it hands its binder to Mika. */
object HelperLaunch {
    private const val TAG = "MikaShell"

    /** The provider the helper offers its binder to; the app's own authority. */
    fun authority(packageName: String) = "$packageName.helper"

    /** The shell command that runs [main] from the APK at [apk] in the background, with [nonce]. */
    fun command(apk: String, nonce: String): String =
        "CLASSPATH=$apk nohup app_process /system/bin ${HelperLaunch::class.java.name} $nonce >/dev/null 2>&1 &"

    /** The helper process: serves [ShellHelper] until the device reboots. */
    @JvmStatic
    fun main(args: Array<String>) {
        Looper.prepareMainLooper()
        val thread = Class.forName("android.app.ActivityThread")
        val system = thread.getMethod("systemMain").invoke(null)
        val context = thread.getMethod("getSystemContext").invoke(system) as Context
        val helper = ShellHelper(context)
        val apk = System.getenv("CLASSPATH")
        val target = context.packageManager.getPackageArchiveInfo(apk ?: return, 0)?.packageName ?: return
        val extras = Bundle().apply {
            putBinder("binder", helper)
            putInt("uid", Process.myUid())
            putInt("pid", Process.myPid())
            putString("apk", apk)
            putString("nonce", args.firstOrNull())
        }
        val reply = context.contentResolver.call(Uri.parse("content://${authority(target)}"), "offer", null, extras)
        if (reply?.getBoolean("accepted") != true) {
            Log.w(TAG, "handoff refused: ${reply?.getString("reason")}")
            return
        }
        Looper.loop()
    }
}

/** Mika's end of the handoff: passes a helper's offer, with who is calling, to [HelperHub]. */
class HelperProvider : android.content.ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "offer") return null
        val hub = com.pelberio.mika.cap.phone.PhoneServices.of(context as Context).hub
        return hub.offer(extras, Binder.getCallingUid(), Binder.getCallingPid())
    }

    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
}
