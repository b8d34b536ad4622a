package com.pelberio.mika.core.skills

import com.pelberio.mika.core.tool.Verb

// 会对设备或外界产生动作的 verb。
private val ACTION_VERBS = setOf(
    Verb.Tap, Verb.Scroll, Verb.Swipe, Verb.TypeText,
    Verb.ClearText, Verb.Back, Verb.PressKey, Verb.LaunchApp, Verb.ShareText, Verb.Navigate, Verb.Upload,
    Verb.Tabs, Verb.RunCommand, Verb.RunBundledScript, Verb.WriteFile, Verb.ShareFile,
)
