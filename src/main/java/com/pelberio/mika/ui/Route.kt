/*
 * Enumerates sixteen route values; declaration order fixes each one's ordinal.
 */
package com.pelberio.mika.ui

enum class Route { Chat, Settings, Memory, Plans, Browser, Run, Source, PhoneSetup, Models, Usage, SpeechModel, Welcome, ModelSetup, About, License, Screens }
