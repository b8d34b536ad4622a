/*
 * Holds an account label together with whether it is signed in.
 */
package com.pelberio.mika.ui

data class SubscriptionAccount(
    val label: String,
    val signedIn: Boolean,
)
