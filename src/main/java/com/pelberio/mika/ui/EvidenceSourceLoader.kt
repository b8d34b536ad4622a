package com.pelberio.mika.ui

import android.content.Context

import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.record.RunStore

/** Build the evidence source for a stored run from its recorded events. */
internal suspend fun Context.loadEvidenceSource(id: String): EvidenceSource =
    evidenceSource(RunStore(this).events(id)) { packageName ->
        ConfirmationNotifier.appLabel(this, packageName)
    }
