package com.pelberio.mika.core.model

/** The jobs a configured model can be given. */
enum class ModelRole { Main, Vision, Light }
