package com.pelberio.mika.cap.web

/** The web bus's tab budget, one shared by every run (held by the task ResourceScheduler). */
class TabBudget
