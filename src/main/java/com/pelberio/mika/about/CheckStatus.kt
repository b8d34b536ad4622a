package com.pelberio.mika.about

/** Where the update check stands: [Failed] when the last check could not reach the feed. */
enum class CheckStatus { Idle, Checking, Failed }
