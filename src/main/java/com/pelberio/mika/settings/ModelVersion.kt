package com.pelberio.mika.settings

/** The version numbers in a model id ("glm-4.6" → [4, 6]), to rank a family newest first. */
data class ModelVersion(val parts: List<Int>) {
    companion object {
        private val NUMBER = Regex("\\d+(?:\\.\\d+)*")

        fun of(id: String): ModelVersion =
            ModelVersion(NUMBER.find(id)?.value?.split('.')?.map { it.toIntOrNull() ?: 0 }.orEmpty())

        val NEWEST_FIRST: Comparator<ModelVersion> = Comparator { a, b ->
            for (i in 0 until maxOf(a.parts.size, b.parts.size)) {
                val c = (b.parts.getOrNull(i) ?: -1).compareTo(a.parts.getOrNull(i) ?: -1)
                if (c != 0) return@Comparator c
            }
            0
        }
    }
}
