/*
 * Reads run metrics for the given run ids from RunStore on the IO dispatcher and returns them as
 * Compose state, so callers recompose as entries arrive. A new id list restarts the effect, which
 * keeps earlier results still listed and rereads only the missing ids.
 */
package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import com.pelberio.mika.core.record.RunMetrics
import com.pelberio.mika.record.RunStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * There are at most five reads, with one wait after each incomplete read, so an id that is never
 * found is read at about 0, 0.3, 1.3, 3.3 and 7.3 seconds.
 */
private val RETRY_MS = listOf(300L, 1000L, 2000L, 4000L, 0L)

@Composable
fun rememberRunMetrics(runIds: List<String>): Map<String, RunMetrics> {
  val context = LocalContext.current
  val store = remember { RunStore(context).metrics }
  val found = remember { mutableStateOf<Map<String, RunMetrics>>(emptyMap()) }
  // runIds 變動時重新讀取：保留已找到且仍在 ids 內的項目，缺的依 RETRY_MS 間隔逐次補讀。
  LaunchedEffect(runIds) {
    val ids = runIds.toSet()
    if (ids.isEmpty()) {
      found.value = emptyMap()
      return@LaunchedEffect
    }
    var current = found.value.filterKeys { it in ids }
    for (delayMs in RETRY_MS) {
      val missing = ids - current.keys
      if (missing.isEmpty()) break
      val read = withContext(Dispatchers.IO) { store.byIds(missing) }
      current = current + read
      found.value = current
      if (current.keys.containsAll(ids)) return@LaunchedEffect
      delay(delayMs)
    }
    found.value = current
  }
  return found.value
}
