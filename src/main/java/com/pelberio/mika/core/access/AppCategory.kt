package com.pelberio.mika.core.access

/** What kind of app a package is; declaration order is the order the App Access page groups by. */
enum class AppCategory { Finance, Social, Game, Shopping, Productivity, Media, Other, Unknown }
