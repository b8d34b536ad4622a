package com.pelberio.mika.about

import android.content.Context
import android.os.Build
import com.pelberio.mika.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks the release feed for a version newer than this build ([MikaApp.updates]). The last release
 * seen is kept, so the About page shows it before the next check. Automatic checks run at most every
 * [AUTO_INTERVAL_MS]; a manual check always runs and ends a round ([UpdateState.manualRounds]).
 */
class UpdateChecker(
    context: Context,
    private val currentVersion: String = BuildConfig.VERSION_NAME,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
    private val _state = MutableStateFlow(withLatest(UpdateState(), cached()))
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    fun autoCheckInBackground() {
        if (System.currentTimeMillis() - prefs.getLong(KEY_CHECKED_AT, 0L) < AUTO_INTERVAL_MS) return
        start(manual = false)
    }

    fun checkInBackground() = start(manual = true)

    private fun start(manual: Boolean) {
        if (_state.value.status == CheckStatus.Checking) return
        _state.update { it.copy(status = CheckStatus.Checking) }
        scope.launch {
            val latest = runCatching { fetch() }.getOrNull()
            if (latest != null) {
                prefs.edit().putLong(KEY_CHECKED_AT, System.currentTimeMillis())
                    .putString(KEY_LATEST, Releases.toJson(latest).toString()).apply()
            }
            _state.update { s ->
                withLatest(s, latest ?: s.latest).copy(
                    status = if (latest == null) CheckStatus.Failed else CheckStatus.Idle,
                    manualRounds = if (manual) s.manualRounds + 1 else s.manualRounds,
                )
            }
        }
    }

    private fun fetch(): ReleaseInfo {
        val request = Request.Builder().url(FEED).header("Accept", "application/json").get().build()
        return client.newCall(request).execute().use { resp ->
            check(resp.isSuccessful) { "HTTP ${resp.code}" }
            Releases.fromGitHub(resp.body!!.string(), Build.SUPPORTED_ABIS.toList())
        }
    }

    private fun cached(): ReleaseInfo? = prefs.getString(KEY_LATEST, null)?.let {
        runCatching { Releases.fromJson(Json.parseToJsonElement(it).jsonObject) }.getOrNull()
    }

    private fun withLatest(s: UpdateState, latest: ReleaseInfo?) = s.copy(
        latest = latest,
        update = latest?.takeIf { AppVersion.isNewer(it.version, currentVersion) },
    )

    companion object {
        /** The feed (a GitHub "latest release" document); the system property `mika.releases.url` points it elsewhere. */
        val FEED: String = System.getProperty("mika.releases.url") ?: "https://releases.example/releases/latest"
        private const val AUTO_INTERVAL_MS = 12 * 60 * 60 * 1000L
        private const val PREFS = "updates"
        private const val KEY_CHECKED_AT = "checked_at"
        private const val KEY_LATEST = "latest"
    }
}
