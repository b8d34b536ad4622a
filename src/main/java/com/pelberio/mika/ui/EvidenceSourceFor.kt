package com.pelberio.mika.ui

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Load the evidence source for a run on the IO dispatcher. */
internal suspend fun Context.evidenceSourceFor(id: String): EvidenceSource =
    withContext(Dispatchers.IO) { loadEvidenceSource(id) }
