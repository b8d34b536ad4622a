package com.pelberio.mika.ui

/** A step the app can take, or a system page it can open, to mend something in the phone's setup. */
enum class Fix {
    AddModel,
    AllowNotifications,
    ConnectShizuku,
    OpenAboutPhone,
    OpenAccessibility,
    OpenAppInfo,
    OpenAttentionChannel,
    OpenBgSettings,
    OpenDeveloperOptions,
    OpenPairingChannel,
    OpenPhoneSetup,
    OpenProgressChannel,
    OpenResultChannel,
    OpenUsbDebugging,
    OpenWifi,
    OpenWirelessDebugging,
    RepairPhoneHelper,
    RestartBuiltin,
    RetryPhoneHelper,
    UnpairPhoneHelper,
}
