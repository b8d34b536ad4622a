package com.pelberio.mika.cap.phone.a11y

import android.graphics.Bitmap
import android.view.Display
import android.view.accessibility.AccessibilityWindowInfo
import com.pelberio.mika.core.userscreen.UserScreen
import java.io.ByteArrayOutputStream

/** A shot of the main screen the user shares with Mika: which apps it shows, and the JPEG with its text. */
object MainScreenCapture {
    private const val MAX_SIDE = 1600
    private const val QUALITY = 80

    /** What [build] made of a shot. */
    sealed interface Result {
        class Captured(val shot: Shot) : Result
        class Failed(val reason: String) : Result
    }

    class Shot(val jpeg: ByteArray, val screen: UserScreen)

    /** The apps whose windows the main screen shows, top first; overlays and the keyboard are not apps. Null when none. */
    fun sourcePackages(service: ScreenAccessibility): List<String>? =
        service.windowsOn(Display.DEFAULT_DISPLAY)
            .filter { it.type == AccessibilityWindowInfo.TYPE_APPLICATION || it.type == AccessibilityWindowInfo.TYPE_SYSTEM }
            .mapNotNull { it.root?.packageName?.toString() }
            .distinct()
            .ifEmpty { null }

    /**
     * The JPEG of [shot] without the [insetTop] and [insetBottom] bars (at most [MAX_SIDE] px a side),
     * with the lines of [read] that lie between them, placed on the JPEG; [label] names the app. The shot's bitmap is
     * recycled.
     */
    fun build(
        service: ScreenAccessibility,
        shot: ScreenAccessibility.MainShot,
        read: ScreenRead,
        insetTop: Int,
        insetBottom: Int,
        label: (String) -> String,
    ): Result {
        val bitmap = when (shot) {
            is ScreenAccessibility.MainShot.Ok -> shot.bitmap
            is ScreenAccessibility.MainShot.Failed -> return Result.Failed(shot.reason)
        }
        try {
            val top = insetTop.coerceIn(0, bitmap.height - 1)
            val height = (bitmap.height - top - insetBottom.coerceAtLeast(0)).coerceAtLeast(1)
            val cropped = Bitmap.createBitmap(bitmap, 0, top, bitmap.width, height)
            val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(cropped.width, cropped.height))
            val sized = if (scale < 1f) Bitmap.createScaledBitmap(cropped, (cropped.width * scale).toInt(), (cropped.height * scale).toInt(), true) else cropped
            val jpeg = ByteArrayOutputStream().use { out ->
                sized.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)
                out.toByteArray()
            }
            if (sized !== cropped) sized.recycle()
            if (cropped !== bitmap) cropped.recycle()
            val pkg = read.packageName ?: sourcePackages(service)?.firstOrNull()
            val lines = read.lines.filter { it.y >= top && it.y < top + height }.map { it.copy(x = (it.x * scale).toInt(), y = ((it.y - top) * scale).toInt()) }
            val screen = UserScreen(null, pkg?.let(label) ?: "", pkg, System.currentTimeMillis(), false, lines)
            return Result.Captured(Shot(jpeg, screen))
        } finally {
            bitmap.recycle()
        }
    }
}
