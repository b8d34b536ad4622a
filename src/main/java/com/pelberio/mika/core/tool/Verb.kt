package com.pelberio.mika.core.tool

/** What a tool does, independent of its name on a given surface. */
enum class Verb {
    AddCalendarEvent, AppAfterTask, AskUser, Back, Capture, ClearText, EndNotDone, EvaluateJs,
    HandToUser, HandleObstacle, HistoryRead, Interact, KeepOpen, KnowledgeRead, KnowledgeSearch,
    LaunchApp, ListApps, ListElements, MemorySave, MemorySearch, Navigate, Observe, OpenLink, PhoneCommand,
    PhoneEvent, PressKey, ProfileEdit, Query, ReadPage, RequestConfirmation, RunBundledScript, RunCommand,
    ScheduleTask, Scroll, SetAlarm, SetTimer, SetWheel, SettingsList, SettingsSet, ShareFile, ShareText,
    ShowAlarms, SiteCommand, SiteMode, SkillRead, SkillSave, SkillSearch, SpawnAgent, Swipe, Tabs,
    Tap, TypeText, Upload, ViewPastScreens, ViewUserScreen, Wait, WaitFor, WriteFile,
}

/** How far a tool's effect reaches: reading, changing the device, or reaching outside it. */
enum class Risk { Read, Write, External }

/** Whether calls of a tool may run side by side. */
enum class Concurrency { Serial, ParallelSafe }

/** How a tool enters a step: it opens a new app or page, or must run alone. */
enum class Entry { Opens, Alone }
