package com.pelberio.mika.core.cap.web

/** Why a kept page was closed; [wire] is the form stored with the turn that kept it. */
enum class KeptPageClose(val wire: String) {
    Replaced("replaced"),
    Expired("expired"),
    User("user"),
    AppExit("app_exit"),
}
