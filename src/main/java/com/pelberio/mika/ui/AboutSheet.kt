package com.pelberio.mika.ui

/** 关于页底部抽屉种类。 */
internal enum class AboutSheet { Update, Changelog, Feedback, Diagnostics }
