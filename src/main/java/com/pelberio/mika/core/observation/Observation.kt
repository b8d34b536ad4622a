package com.pelberio.mika.core.observation

import kotlinx.serialization.Serializable

/** What kind of fact an observation records. */
@Serializable
enum class ObsKind(val wire: String) { Fact("fact"), Output("output"), Read("read"), Reply("reply") }

/** Whether the text may be taken as instructions (Trusted) or only as data (Untrusted). */
@Serializable
enum class Trust { Trusted, Untrusted }

@Serializable
enum class PlaceKind { App, Site, Page }

/** Where an observation was made: an app by package name, or a site by host. */
@Serializable
data class Place(val kind: PlaceKind, val name: String) {
    companion object {
        fun app(packageName: String) = Place(PlaceKind.App, packageName)
        fun site(host: String) = Place(PlaceKind.Site, host)
    }
}

/** One fact a tool call established, kept as evidence for the answer. */
@Serializable
data class Observation(
    val kind: ObsKind,
    val text: String,
    /** The capability that produced it ("phone", "web", "sandbox", ...). */
    val source: String? = null,
    val where: String? = null,
    val place: Place? = null,
    /** Who wrote the text when it is not the tool itself. */
    val authored: String? = null,
    val trust: Trust = Trust.Trusted,
    val title: String? = null,
)
