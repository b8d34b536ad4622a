package com.pelberio.mika.task

import android.hardware.display.DisplayManager
import android.util.DisplayMetrics

import com.pelberio.mika.cap.phone.display.AgentDisplay
import com.pelberio.mika.shell.IMikaShell

/**
 * 为 device 线造一块按 [metrics] 宽高与 dpi 建的屏内 Agent 专属虚拟屏。
 * @param shell 基座 Shell。
 * @param metrics 虚拟屏的宽、高与 densityDpi。
 * @param flow 宿主 TaskRun（经其 service 取 DisplayManager）。
 */
internal class AgentDisplayFactory(
    private val shell: IMikaShell,
    private val metrics: DisplayMetrics,
    private val flow: TaskRun
) {
    /**
     * Each call builds a new display; metrics are read at call time, so a changed DisplayMetrics
     * object yields the new size.
     */
    fun create(): AgentDisplay = AgentDisplay(
        shell,
        metrics.widthPixels,
        metrics.heightPixels,
        metrics.densityDpi,
        flow.service.getSystemService(DisplayManager::class.java)
    )
}
