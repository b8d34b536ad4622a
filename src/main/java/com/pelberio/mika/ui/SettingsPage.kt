/*
 * Lists the settings screens as enum constants; declaration order fixes each constant's ordinal,
 * starting at Home.
 */
package com.pelberio.mika.ui

enum class SettingsPage {
    Home,
    Advanced,
    AppAccess,
    PhoneOps,
    DuringWork,
    Capsule,
    Language,
    Notifications,
    Sandbox,
    Recovery,
    SelfCheck,
    ComputerAccess,
    McpServers,
    Developer,
    RunStats,
    License,
}
