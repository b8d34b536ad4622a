package com.pelberio.mika.core.action

/** The user's answer to a confirmation request: allow this once, or refuse. */
enum class ConfirmChoice { Once, Deny }
