package com.pelberio.mika.shell

import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.view.Surface

/**
 * The shell helper's Binder interface, written by hand in the form the AIDL tool would give it
 * (there is no AIDL compiler in this build). The helper runs as the shell user and implements
 * [Stub]; the app reaches it through [Stub.asInterface].
 */
interface IMikaShell : IInterface {
    /** The helper's own (uid, pid). */
    fun identity(): IntArray

    /** Runs [command] with `sh -c`, `MIKA_DISPLAY_ID` set to [displayId]; {exitCode: Int, output: String}. */
    fun exec(command: String, displayId: Int): Bundle

    /** A virtual display rendering into [surface]; its display id, or -1. */
    fun createDisplay(surface: Surface, width: Int, height: Int, dpi: Int): Int

    fun releaseDisplay(displayId: Int)

    /** Sorts the apps on a closing display into [keep] and [close]; {kept, closed: String[], note}. */
    fun finishDisplay(displayId: Int, keep: Array<String>, close: Array<String>): Bundle?

    /** The top task on [displayId], or -1. */
    fun topTaskId(displayId: Int): Int

    fun packageOfTask(taskId: Int): String?

    /** The top activity's component on [displayId], flattened. */
    fun topActivity(displayId: Int): String?

    /** Users holding copies of apps; {users: int[], summary: String}. */
    fun appCopyUsers(): Bundle?

    /** Users other than the current one. */
    fun otherUsers(): IntArray

    /** A connection to the WebView DevTools socket [endpoint]. */
    fun openDevtoolsSocket(endpoint: String): ParcelFileDescriptor

    fun setAudioMuted(packageName: String, muted: Boolean): Boolean
    fun setAudioMutedInUser(packageName: String, userId: Int, muted: Boolean): Boolean
    fun getAudioMode(packageName: String): String?
    fun getAudioModeInUser(packageName: String, userId: Int): String?
    fun setAudioMode(packageName: String, mode: String): Boolean
    fun setAudioModeInUser(packageName: String, userId: Int, mode: String): Boolean

    abstract class Stub : Binder(), IMikaShell {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == INTERFACE_TRANSACTION) {
                reply?.writeString(DESCRIPTOR)
                return true
            }
            if (code !in FIRST_CALL_TRANSACTION..FIRST_CALL_TRANSACTION + LAST) return super.onTransact(code, data, reply, flags)
            data.enforceInterface(DESCRIPTOR)
            val out = reply ?: Parcel.obtain()
            try {
                val result: Any? = when (code - FIRST_CALL_TRANSACTION) {
                    IDENTITY -> identity()
                    EXEC -> exec(data.readString()!!, data.readInt())
                    CREATE_DISPLAY -> createDisplay(Surface.CREATOR.createFromParcel(data), data.readInt(), data.readInt(), data.readInt())
                    RELEASE_DISPLAY -> releaseDisplay(data.readInt())
                    FINISH_DISPLAY -> finishDisplay(data.readInt(), data.createStringArray()!!, data.createStringArray()!!)
                    TOP_TASK -> topTaskId(data.readInt())
                    PACKAGE_OF_TASK -> packageOfTask(data.readInt())
                    TOP_ACTIVITY -> topActivity(data.readInt())
                    APP_COPY_USERS -> appCopyUsers()
                    OTHER_USERS -> otherUsers()
                    DEVTOOLS -> openDevtoolsSocket(data.readString()!!)
                    SET_MUTED -> setAudioMuted(data.readString()!!, data.readInt() != 0)
                    SET_MUTED_USER -> setAudioMutedInUser(data.readString()!!, data.readInt(), data.readInt() != 0)
                    GET_MODE -> getAudioMode(data.readString()!!)
                    GET_MODE_USER -> getAudioModeInUser(data.readString()!!, data.readInt())
                    SET_MODE -> setAudioMode(data.readString()!!, data.readString()!!)
                    else -> setAudioModeInUser(data.readString()!!, data.readInt(), data.readString()!!)
                }
                out.writeNoException()
                if (result == null && code - FIRST_CALL_TRANSACTION in BUNDLES) out.writeInt(0) else writeValue(out, result)
            } catch (e: RuntimeException) {
                out.setDataPosition(0)
                out.writeException(e)
            } finally {
                if (reply == null) out.recycle()
            }
            return true
        }

        private fun writeValue(out: Parcel, value: Any?) {
            when (value) {
                is Unit -> Unit
                is IntArray -> out.writeIntArray(value)
                is Int -> out.writeInt(value)
                is Boolean -> out.writeInt(if (value) 1 else 0)
                is String? -> out.writeString(value)
                is Bundle -> { out.writeInt(1); value.writeToParcel(out, PARCELABLE_WRITE_RETURN_VALUE) }
                is ParcelFileDescriptor -> { out.writeInt(1); value.writeToParcel(out, PARCELABLE_WRITE_RETURN_VALUE) }
            }
        }

        companion object {
            const val DESCRIPTOR = "com.pelberio.mika.shell.IMikaShell"
            private const val PARCELABLE_WRITE_RETURN_VALUE = 1
            private const val IDENTITY = 0
            private const val EXEC = 1
            private const val CREATE_DISPLAY = 2
            private const val RELEASE_DISPLAY = 3
            private const val FINISH_DISPLAY = 4
            private const val TOP_TASK = 5
            private const val PACKAGE_OF_TASK = 6
            private const val TOP_ACTIVITY = 7
            private const val APP_COPY_USERS = 8
            private const val OTHER_USERS = 9
            private const val DEVTOOLS = 10
            private const val SET_MUTED = 11
            private const val SET_MUTED_USER = 12
            private const val GET_MODE = 13
            private const val GET_MODE_USER = 14
            private const val SET_MODE = 15
            private const val SET_MODE_USER = 16
            private const val LAST = SET_MODE_USER
            private val BUNDLES = setOf(FINISH_DISPLAY, APP_COPY_USERS)

            /** The local object when [binder] lives in this process, else a proxy onto it. */
            fun asInterface(binder: IBinder): IMikaShell {
                val local = binder.queryLocalInterface(DESCRIPTOR)
                return local as? IMikaShell ?: Proxy(binder)
            }
        }

        /** Calls across processes: each method writes its arguments and reads the reply. */
        internal class Proxy(private val remote: IBinder) : IMikaShell {
            override fun asBinder(): IBinder = remote

            private fun <T> call(code: Int, write: Parcel.() -> Unit, read: Parcel.() -> T): T {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.write()
                    remote.transact(FIRST_CALL_TRANSACTION + code, data, reply, 0)
                    reply.readException()
                    return reply.read()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }

            private fun Parcel.readBundleOrNull(): Bundle? =
                if (readInt() != 0) Bundle.CREATOR.createFromParcel(this) else null

            override fun identity(): IntArray = call(IDENTITY, {}) { createIntArray()!! }
            override fun exec(command: String, displayId: Int): Bundle =
                call(EXEC, { writeString(command); writeInt(displayId) }) { readBundleOrNull()!! }
            override fun createDisplay(surface: Surface, width: Int, height: Int, dpi: Int): Int =
                call(CREATE_DISPLAY, { surface.writeToParcel(this, 0); writeInt(width); writeInt(height); writeInt(dpi) }) { readInt() }
            override fun releaseDisplay(displayId: Int) = call(RELEASE_DISPLAY, { writeInt(displayId) }) {}
            override fun finishDisplay(displayId: Int, keep: Array<String>, close: Array<String>): Bundle? =
                call(FINISH_DISPLAY, { writeInt(displayId); writeStringArray(keep); writeStringArray(close) }) { readBundleOrNull() }
            override fun topTaskId(displayId: Int): Int = call(TOP_TASK, { writeInt(displayId) }) { readInt() }
            override fun packageOfTask(taskId: Int): String? = call(PACKAGE_OF_TASK, { writeInt(taskId) }) { readString() }
            override fun topActivity(displayId: Int): String? = call(TOP_ACTIVITY, { writeInt(displayId) }) { readString() }
            override fun appCopyUsers(): Bundle? = call(APP_COPY_USERS, {}) { readBundleOrNull() }
            override fun otherUsers(): IntArray = call(OTHER_USERS, {}) { createIntArray()!! }
            override fun openDevtoolsSocket(endpoint: String): ParcelFileDescriptor =
                call(DEVTOOLS, { writeString(endpoint) }) { readInt(); ParcelFileDescriptor.CREATOR.createFromParcel(this) }
            override fun setAudioMuted(packageName: String, muted: Boolean): Boolean =
                call(SET_MUTED, { writeString(packageName); writeInt(if (muted) 1 else 0) }) { readInt() != 0 }
            override fun setAudioMutedInUser(packageName: String, userId: Int, muted: Boolean): Boolean =
                call(SET_MUTED_USER, { writeString(packageName); writeInt(userId); writeInt(if (muted) 1 else 0) }) { readInt() != 0 }
            override fun getAudioMode(packageName: String): String? = call(GET_MODE, { writeString(packageName) }) { readString() }
            override fun getAudioModeInUser(packageName: String, userId: Int): String? =
                call(GET_MODE_USER, { writeString(packageName); writeInt(userId) }) { readString() }
            override fun setAudioMode(packageName: String, mode: String): Boolean =
                call(SET_MODE, { writeString(packageName); writeString(mode) }) { readInt() != 0 }
            override fun setAudioModeInUser(packageName: String, userId: Int, mode: String): Boolean =
                call(SET_MODE_USER, { writeString(packageName); writeInt(userId); writeString(mode) }) { readInt() != 0 }
        }
    }
}
