/*
 * Keeps the user's speech-input choice in SharedPreferences as a small JSON object and mirrors it
 * in a StateFlow, together with a flag marking system speech as silent. Doubao credentials are
 * turned into JSON, encrypted by the KeyCipher, Base64-encoded and stored under their own key, and
 * saving them also selects Doubao. System-speech outcomes drive a strike counter: each empty
 * session adds one, and reaching SILENT_STRIKES sets the silent flag. An answered session resets
 * the strikes. Choosing System or Auto clears both the strikes and the flag. Both flows are seeded
 * from prefs once, at construction.
 */
package com.pelberio.mika.voice

import android.content.Context
import android.content.SharedPreferences
import com.pelberio.mika.settings.KeyCipher
import com.pelberio.mika.settings.KeystoreKeyCipher
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Each instance holds its own flows, so changes made through one instance are not seen in the
 * flows of another over the same prefs.
 */
class SpeechSettings(
    private val prefs: SharedPreferences,
    private val cipher: KeyCipher = KeystoreKeyCipher("mika-speech-keys"),
) {
    /**
     * read() yields Auto when nothing is stored or the stored JSON cannot be decoded.
     */
    private val _choice = MutableStateFlow(read())
    val choice: StateFlow<SpeechChoice> = _choice.asStateFlow()

    private val _systemSilent = MutableStateFlow(prefs.getBoolean(SILENT, false))
    val systemSilent: StateFlow<Boolean> = _systemSilent.asStateFlow()

    /**
     * True as soon as a blob is stored, even if it no longer decrypts; only doubaoCredentials()
     * proves the blob is usable.
     */
    val hasDoubaoCredentials: Boolean get() = prefs.contains(DOUBAO_KEY)

    /** The last noted system recognizer service; null until known. */
    val systemService: String? get() = prefs.getString(SERVICE, null)

    /** Store encrypted Doubao credentials and select Doubao; rejects an invalid bundle or unknown resource id. */
    internal fun saveDoubao(credentials: DoubaoCredentials, resourceId: String) {
        // A failed check throws IllegalArgumentException before anything is written or selected.
        require(credentials.valid && resourceId in DoubaoProtocol.resources)
        val json = buildJsonObject {
            put("apiKey", kotlinx.serialization.json.JsonPrimitive(credentials.apiKey))
            put("appId", kotlinx.serialization.json.JsonPrimitive(credentials.appId))
            put("accessKey", kotlinx.serialization.json.JsonPrimitive(credentials.accessKey))
        }.toString().toByteArray(Charsets.UTF_8)
        // The encrypted bytes are Base64-encoded because SharedPreferences holds strings, and
        // doubaoCredentials reverses exactly this step.
        val sealed = Base64.getEncoder().encodeToString(cipher.encrypt(json))
        val choice = SpeechChoice.Doubao(resourceId)
        // The blob and the new choice go through one editor, so they are applied together.
        prefs.edit()
            .putString(DOUBAO_KEY, sealed)
            .putString(KEY, encode(choice).toString())
            .apply()
        _choice.value = choice
    }

    /** The decrypted Doubao credentials; null when none are stored, they are invalid or decryption fails. */
    internal fun doubaoCredentials(): DoubaoCredentials? = runCatching {
        // This return leaves doubaoCredentials itself with null, not just the runCatching block.
        val raw = prefs.getString(DOUBAO_KEY, null) ?: return null
        val obj = Json.parseToJsonElement(
            String(cipher.decrypt(Base64.getDecoder().decode(raw)), Charsets.UTF_8),
        ).jsonObject
        // Missing or null fields become empty strings, and the validity check below then turns
        // such a bundle into null.
        val creds = DoubaoCredentials(
            apiKey = obj["apiKey"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            appId = obj["appId"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            accessKey = obj["accessKey"]?.jsonPrimitive?.contentOrNull.orEmpty(),
        )
        creds.takeIf { it.valid }
    }.getOrNull()

    /** Wipe stored credentials; a doubao choice that can no longer work reverts to off. */
    fun clearDoubao() {
        prefs.edit().remove(DOUBAO_KEY).apply()
        // Going through set also rewrites the stored choice. Off is not a fresh choice, so the
        // strikes stay.
        if (_choice.value is SpeechChoice.Doubao) set(SpeechChoice.Off)
    }

    fun set(choice: SpeechChoice) {
        // Only System and Auto reset the silent tracking. Off, Doubao and Provider leave the
        // strikes and the flag as they are.
        val fresh = choice is SpeechChoice.System || choice is SpeechChoice.Auto
        val editor = prefs.edit().putString(KEY, encode(choice).toString())
        if (fresh) editor.remove(SILENT).remove(STRIKES) // choosing system or auto clears the silent state
        editor.apply()
        _choice.value = choice
        if (fresh) _systemSilent.value = false
    }

    /** A system-speech session ended with nothing; enough strikes mark system speech as silent. */
    fun noteSystemSilent() {
        // With SILENT_STRIKES = 2, the first empty session stores 1 and changes nothing else. The
        // second stores 2 and marks the system as silent. Later sessions keep counting upward.
        val strikes = prefs.getInt(STRIKES, 0) + 1
        // The inner apply is Kotlin's scope function, which adds SILENT to the same editor. The
        // outer apply is the Editor call that writes the change.
        prefs.edit().putInt(STRIKES, strikes).apply {
            if (strikes >= SILENT_STRIKES) putBoolean(SILENT, true)
        }.apply()
        if (strikes >= SILENT_STRIKES) _systemSilent.value = true
    }

    /** A system-speech session answered — clears strikes and records the recognizer service. */
    fun noteSystemAnswered(service: String? = null) {
        val editor = prefs.edit()
        var dirty = false
        // Only the strike count is cleared. A silent flag that is already set stays until set()
        // receives System or Auto.
        if (prefs.getInt(STRIKES, 0) != 0) { editor.remove(STRIKES); dirty = true }
        // A null service removes the stored name, so systemService reads null again.
        if (service != systemService) {
            if (service == null) editor.remove(SERVICE) else editor.putString(SERVICE, service)
            dirty = true
        }
        // Nothing is written when neither the strikes nor the service changed.
        if (dirty) editor.apply()
    }

    private fun read(): SpeechChoice {
        val raw = prefs.getString(KEY, null) ?: return SpeechChoice.Auto
        // An unknown type or incomplete fields make decode return null, and a parse exception is
        // caught; both cases fall back to Auto.
        return runCatching { decode(Json.parseToJsonElement(raw).jsonObject) ?: SpeechChoice.Auto }
            .getOrDefault(SpeechChoice.Auto)
    }

    private fun encode(choice: SpeechChoice): JsonObject = buildJsonObject {
        when (choice) {
            SpeechChoice.Auto -> put(TYPE, "auto")
            SpeechChoice.System -> put(TYPE, "system")
            SpeechChoice.Off -> put(TYPE, "off")
            is SpeechChoice.Doubao -> {
                put(TYPE, "doubao")
                put("resourceId", kotlinx.serialization.json.JsonPrimitive(choice.resourceId))
            }
            is SpeechChoice.Provider -> {
                put(TYPE, "provider")
                put("providerId", kotlinx.serialization.json.JsonPrimitive(choice.providerId))
                put("model", kotlinx.serialization.json.JsonPrimitive(choice.model))
                // The method is stored by enum name and decoded by an exact name match, so
                // renaming an entry makes old stored choices read back as Auto.
                put("method", kotlinx.serialization.json.JsonPrimitive(choice.method.name))
            }
        }
    }

    private fun decode(obj: JsonObject): SpeechChoice? = when (obj[TYPE]?.jsonPrimitive?.contentOrNull) {
        "auto" -> SpeechChoice.Auto
        "system" -> SpeechChoice.System
        "off" -> SpeechChoice.Off
        "doubao" -> obj["resourceId"]?.jsonPrimitive?.contentOrNull
            ?.takeIf { it in DoubaoProtocol.resources }
            ?.let { SpeechChoice.Doubao(it) }
        "provider" -> {
            val id = obj["providerId"]?.jsonPrimitive?.contentOrNull
            val model = obj["model"]?.jsonPrimitive?.contentOrNull
            val method = obj["method"]?.jsonPrimitive?.contentOrNull
                ?.let { name -> TranscribeMethod.entries.firstOrNull { it.name == name } }
            if (id != null && model != null && method != null) SpeechChoice.Provider(id, model, method) else null
        }
        else -> null
    }

    companion object {
        private const val KEY = "speech_choice"
        private const val TYPE = "type"
        private const val SILENT = "speech_system_silent"
        private const val STRIKES = "speech_system_silent_strikes"
        private const val SERVICE = "speech_system_service"
        private const val DOUBAO_KEY = "speech_doubao_credentials_encrypted"
        const val SILENT_STRIKES = 2

        /**
         * Uses the application context and the "feature_flags" preference file. Each call builds a
         * new instance with its own flows.
         */
        fun get(context: Context): SpeechSettings =
            SpeechSettings(
                context.applicationContext.getSharedPreferences("feature_flags", Context.MODE_PRIVATE),
            )
    }
}
