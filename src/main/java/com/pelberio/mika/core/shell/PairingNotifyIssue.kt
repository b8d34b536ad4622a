package com.pelberio.mika.core.shell

/** What would keep the pairing-code notification from showing. */
enum class PairingNotifyIssue { NotificationsOff, ChannelOff, NotHeadsUp }
