/*
 * Holds the settings screen's values and callbacks so they can be passed on later as a function of
 * a composer and an int. Each call passes every stored field to restartSettingsScreen in
 * declaration order, followed by the composer and that int.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composer
import com.pelberio.mika.core.cap.phone.OperatingPace

class SettingsSubPagesLambda1(
    private val enabled: Boolean, private val onEnabled: (Boolean) -> Unit,
    private val checked: Boolean, private val onChecked: (Boolean) -> Unit,
    private val setting: ParallelSetting, private val onSetting: (ParallelSetting) -> Unit,
    private val onDone: () -> Unit,
    private val flag: Boolean, private val onFlag: (Boolean) -> Unit,
    private val pace: OperatingPace?, private val onPace: (OperatingPace) -> Unit,
    private val flag1: Boolean, private val onFlag1: (Boolean) -> Unit,
    private val limit: Int?, private val onLimit: (Int?) -> Unit,
    private val changed: Int, private val changed1: Int, private val changed2: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * The three stored change values are fixed when the object is built, while the final int can
     * differ on each call.
     */
    override fun invoke(composer: Composer?, `$changed`: Int) {
        restartSettingsScreen(
            enabled, onEnabled, checked, onChecked, setting, onSetting, onDone, flag, onFlag, pace, onPace, flag1, onFlag1, limit, onLimit, changed, changed1, changed2, composer, `$changed`
        )
    }
}
