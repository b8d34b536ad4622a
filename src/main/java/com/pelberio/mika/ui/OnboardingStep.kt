package com.pelberio.mika.ui

/**
 * One screen in the first-run flow.
 */
enum class OnboardingStep { Welcome, Model, Phone }
