package com.pelberio.mika.settings

import android.content.Context
import android.content.SharedPreferences
import com.pelberio.mika.R
import com.pelberio.mika.capsule.CapsuleDock
import com.pelberio.mika.capsule.CapsuleMode
import com.pelberio.mika.capsule.DockSide
import com.pelberio.mika.core.agent.SpeedFlags
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.core.settings.SelfConfig
import com.pelberio.mika.i18n.tr
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user's app-wide switches, kept in the `feature_flags` preferences. As [SelfConfig] it offers the
 * model the options of Settings, During work, that the user lets it change ([selfConfig]).
 */
class FeatureFlags(private val prefs: SharedPreferences) : SelfConfig {

    private val capsuleModes = MutableStateFlow(capsuleMode())
    private val themeModes = MutableStateFlow(themeMode())

    fun parallelMax(): Int = prefs.getInt(PARALLEL_MAX, 1)
    fun setParallelMax(value: Int) = prefs.edit().putInt(PARALLEL_MAX, value).apply()

    fun keepScreenOn(): Boolean = prefs.getBoolean(KEEP_SCREEN_ON, false)
    fun setKeepScreenOn(on: Boolean) = prefs.edit().putBoolean(KEEP_SCREEN_ON, on).apply()

    fun muteTarget(): Boolean = prefs.getBoolean(MUTE_TARGET, false)
    fun setMuteTarget(on: Boolean) = prefs.edit().putBoolean(MUTE_TARGET, on).apply()

    fun operatingPace(): OperatingPace = OperatingPace.parse(prefs.getString(PACE, null)) ?: OperatingPace.DEFAULT
    fun setOperatingPace(pace: OperatingPace) = prefs.edit().putString(PACE, pace.name).apply()

    /** Steps a task may take; null = no limit. */
    fun taskStepLimit(): Int? = prefs.getInt(STEP_LIMIT, 0).takeIf { it > 0 }
    fun setTaskStepLimit(limit: Int?) = prefs.edit().putInt(STEP_LIMIT, limit ?: 0).apply()

    /** Whether the model may read and change these settings itself. */
    fun selfConfig(): Boolean = prefs.getBoolean(SELF_CONFIG, false)
    fun setSelfConfig(on: Boolean) = prefs.edit().putBoolean(SELF_CONFIG, on).apply()

    fun capsuleMode(): CapsuleMode =
        CapsuleMode.entries.firstOrNull { it.name == prefs.getString(CAPSULE_MODE, null) } ?: CapsuleMode.DEFAULT
    fun setCapsuleMode(mode: CapsuleMode) {
        prefs.edit().putString(CAPSULE_MODE, mode.name).apply()
        capsuleModes.value = mode
    }
    fun capsuleModeChanges(): Flow<CapsuleMode> = capsuleModes.asStateFlow()

    fun capsuleDock(): CapsuleDock = CapsuleDock(
        if (prefs.getString(DOCK_SIDE, null) == DockSide.Left.name) DockSide.Left else DockSide.Right,
        prefs.getFloat(DOCK_FRACTION, 0.3f),
    )
    fun setCapsuleDock(dock: CapsuleDock) =
        prefs.edit().putString(DOCK_SIDE, dock.side.name).putFloat(DOCK_FRACTION, dock.fraction).apply()

    fun capsuleCardFraction(): Float = prefs.getFloat(CARD_FRACTION, 0.5f)
    fun setCapsuleCardFraction(fraction: Float) = prefs.edit().putFloat(CARD_FRACTION, fraction).apply()

    fun speedFlags(): SpeedFlags = SpeedFlags(
        structuredCompaction = prefs.getBoolean(STRUCTURED_COMPACTION, false),
        lightSteps = prefs.getBoolean(LIGHT_STEPS, false),
        parallelTasks = prefs.getBoolean(PARALLEL_TASKS, false),
    )
    fun setSpeed(flags: SpeedFlags) = prefs.edit()
        .putBoolean(STRUCTURED_COMPACTION, flags.structuredCompaction)
        .putBoolean(LIGHT_STEPS, flags.lightSteps)
        .putBoolean(PARALLEL_TASKS, flags.parallelTasks)
        .apply()

    fun themeMode(): ThemeMode =
        ThemeMode.entries.firstOrNull { it.name == prefs.getString(THEME_MODE, null) } ?: ThemeMode.System
    fun setThemeMode(mode: ThemeMode) {
        prefs.edit().putString(THEME_MODE, mode.name).apply()
        themeModes.value = mode
    }
    fun themeModeChanges(): Flow<ThemeMode> = themeModes.asStateFlow()

    override fun options(): List<SelfConfig.Option> = listOf(
        SelfConfig.Option(KEEP_SCREEN_ON, tr(R.string.settings_keep_on), onOff(keepScreenOn()), listOf(ON, OFF)),
        SelfConfig.Option(MUTE_TARGET, tr(R.string.settings_mute), onOff(muteTarget()), listOf(ON, OFF)),
        SelfConfig.Option(PACE, tr(R.string.settings_pace), operatingPace().name, OperatingPace.entries.map { it.name }),
        // Off, or a number of steps as the step-limit dialog takes it.
        SelfConfig.Option(STEP_LIMIT, tr(R.string.settings_step_limit), taskStepLimit()?.toString() ?: OFF),
    )

    override fun set(key: String, value: String): String? {
        val v = value.trim().lowercase()
        when (key) {
            KEEP_SCREEN_ON, MUTE_TARGET -> {
                if (v != ON && v != OFF) return "$key takes $ON or $OFF."
                if (key == KEEP_SCREEN_ON) setKeepScreenOn(v == ON) else setMuteTarget(v == ON)
            }
            PACE -> setOperatingPace(OperatingPace.parse(v) ?: return "$key takes one of ${OperatingPace.entries.joinToString()}.")
            STEP_LIMIT -> setTaskStepLimit(
                if (v == OFF) null else v.toIntOrNull()?.takeIf { it in 1..500 } ?: return "$key takes $OFF or 1 to 500 steps.",
            )
            else -> return "There is no setting $key; settings_list lists them."
        }
        return null
    }

    private fun onOff(on: Boolean) = if (on) ON else OFF

    companion object {
        private const val ON = "on"
        private const val OFF = "off"
        private const val PARALLEL_MAX = "parallel_max"
        private const val KEEP_SCREEN_ON = "keep_screen_on"
        private const val MUTE_TARGET = "mute_target"
        private const val PACE = "operating_pace"
        private const val STEP_LIMIT = "task_step_limit"
        private const val SELF_CONFIG = "self_config"
        private const val CAPSULE_MODE = "capsule_mode"
        private const val DOCK_SIDE = "capsule_dock_side"
        private const val DOCK_FRACTION = "capsule_dock_fraction"
        private const val CARD_FRACTION = "capsule_card_fraction"
        private const val STRUCTURED_COMPACTION = "structured_compaction"
        private const val LIGHT_STEPS = "light_steps"
        private const val PARALLEL_TASKS = "parallel_tasks"
        private const val THEME_MODE = "theme_mode"

        @Volatile private var instance: FeatureFlags? = null

        /** The process's one instance, so change flows reach every reader. */
        fun get(context: Context): FeatureFlags = instance ?: synchronized(this) {
            instance ?: FeatureFlags(
                context.applicationContext.getSharedPreferences("feature_flags", Context.MODE_PRIVATE),
            ).also { instance = it }
        }
    }
}
