package com.pelberio.mika.ui

import com.pelberio.mika.core.observation.PlaceKind
import com.pelberio.mika.core.record.RunEvent
import com.pelberio.mika.record.RunStore
import java.io.File

/** What a run's answer rests on: the observations it made, each with where it was made and the screens taken then. */
data class EvidenceSource(val entries: List<Entry>) {
    data class Entry(val step: Int, val place: String?, val title: String?, val text: String?, val screenshots: List<Int>)
}

/** The evidence of a run's recorded [events]; an app is named by [appLabel] instead of its package. */
fun evidenceSource(events: List<RunEvent>, appLabel: (String) -> String?): EvidenceSource {
    val media = events.filterIsInstance<RunEvent.Media>()
    return EvidenceSource(events.filterIsInstance<RunEvent.Observed>().map { o ->
        val place = o.place?.let { if (it.kind == PlaceKind.App) appLabel(it.name) ?: it.name else it.name }
        EvidenceSource.Entry(o.step, place, o.title, o.text, media.filter { it.step == o.step }.map { it.id })
    })
}

/** What the source page shows: a request's own text from before runs were recorded, or its evidence. */
data class SourceUi(val legacyText: String?, val entries: List<EvidenceSource.Entry>)

/** The source page of one request: its recorded run [runId], or only [legacyText] when there is none. */
class SourceViewModel(
    private val store: RunStore,
    private val runId: String?,
    private val legacyText: String?,
    private val appLabel: (String) -> String?,
) {
    fun load(): SourceUi =
        SourceUi(legacyText, runId?.let { evidenceSource(store.events(it), appLabel).entries }.orEmpty())

    fun screen(id: Int): File? = runId?.let { store.screen(it, id) }
}
