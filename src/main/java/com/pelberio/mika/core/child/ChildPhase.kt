/*
 * Lifecycle phases of a child run: Running at spawn, then Completed, Interrupted, or Unknown.
 */
package com.pelberio.mika.core.child

import kotlinx.serialization.Serializable

@Serializable
enum class ChildPhase { Running, Completed, Interrupted, Unknown }
