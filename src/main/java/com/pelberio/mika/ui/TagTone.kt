package com.pelberio.mika.ui

enum class TagTone {
    Ok,
    Warn,
    Bad,
}
