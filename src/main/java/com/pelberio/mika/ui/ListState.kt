/*
 * Sealed, so a when over Idle, Running and Failed needs no else branch.
 */
package com.pelberio.mika.ui

/**
 * State of a list operation: idle, running, or failed with a message.
 */
sealed interface ListState {
    data object Idle : ListState
    data object Running : ListState
    data class Failed(val message: String) : ListState
}
