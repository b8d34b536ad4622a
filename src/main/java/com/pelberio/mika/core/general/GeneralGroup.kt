/*
 * Collects the general-purpose agent tools into one list, so callers can handle them as a group.
 */
package com.pelberio.mika.core.general

import com.pelberio.mika.core.settings.SettingsList
import com.pelberio.mika.core.settings.SettingsSet
import com.pelberio.mika.core.tool.AgentTool

/** 通用组的工具。 */
object GeneralGroup {
    /**
     * Mixes tools from this package with SettingsList and SettingsSet, which are imported from the
     * settings package.
     */
    val tools: List<AgentTool> = listOf(
        Wait, ViewPastScreens, ViewUserScreen, AskUser, RequestConfirmation,
        HandToUser, HandleObstacle, EndNotDone,
        KnowledgeSearch, KnowledgeRead,
        SkillSearch, SkillRead, SkillSave,
        MemorySearch, MemorySave, ProfileEdit,
        HistoryRead, ScheduleTask, SpawnAgent,
        SettingsList, SettingsSet,
    )
}
