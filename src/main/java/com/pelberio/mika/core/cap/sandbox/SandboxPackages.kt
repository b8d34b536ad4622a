package com.pelberio.mika.core.cap.sandbox

/** The packages the sandbox is set up with. */
val SANDBOX_PACKAGES = listOf(
    "python3",
    "nodejs",
    "py3-pillow",
    "py3-pypdf",
    "tzdata",
)
