package com.pelberio.mika.browser

/** Which ask surface the page shows: the expanded [Panel], the run's [Card], or the ask [Bar]. */
enum class PageAskMode { Panel, Card, Bar }
