package com.pelberio.mika.ui

/** Bound reference to [MemoryViewModel.requestClear]. */
internal fun memoryClearRequestMA(vm: MemoryViewModel): () -> Unit = vm::requestClear
