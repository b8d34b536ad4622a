package com.pelberio.mika.core.tool

/** What a tool may look up while turning a result into observations: app labels by package. */
class EvidenceLog(val appLabels: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap())
