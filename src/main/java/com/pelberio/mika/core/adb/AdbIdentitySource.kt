package com.pelberio.mika.core.adb

/**
 * The one owner of the host's ADB identity.
 *
 * [forConnect] never replaces a stored key; [forPairing] replaces one only when it cannot
 * be read; [forget] discards it outright.
 */
class AdbIdentitySource(
    private val store: AdbKeyStore,
    private val name: () -> String,
    private val log: (String, Throwable) -> Unit = { _, _ -> },
) {
    // Guarded by the @Synchronized methods. Once set, it is returned as is until forget clears it.
    private var cached: AdbIdentity? = null

    /** What went wrong with the stored key, described for a person. Cleared on success. */
    @Volatile
    var problem: String? = null
        private set

    // Volatile so that callers reading state or problem outside the lock see the latest value.
    @Volatile
    var state: AdbKeyState = AdbKeyState.NotLoaded
        private set


    /**
     * The identity adb sessions authenticate with. Reads, and creates, the stored key on
     * first use — but never replaces a key that cannot be read.
     */
    @Synchronized
    fun forConnect(): AdbIdentity = cached ?: load()

    /**
     * The identity to pair with. A stored key that turns out to be unreadable is
     * replaced.
     */
    @Synchronized
    fun forPairing(): AdbIdentity = cached ?: try {
        load()
    } catch (e: AdbKeyUnreadableException) {
        log("replacing the unreadable adb key for a new pairing", e)
        // The unreadable bytes are discarded before create writes the replacement.
        store.clear()
        create()
    }

    /**
     * Discard the host identity outright. The next use generates a new one.
     */
    @Synchronized
    fun forget() {
        cached = null
        store.clear()
        state = AdbKeyState.NotLoaded
        problem = null
    }


    private fun load(): AdbIdentity {
        val pkcs8 = try {
            store.read()
        } catch (e: AdbKeyUnreadableException) {
            throw unreadable(e)
        }
        // No stored key yet: generate and persist one. This is the only way forConnect creates a
        // key.
        if (pkcs8 == null) return create()

        return try {
            AdbIdentity.fromPkcs8(pkcs8, name()).also {
                state = AdbKeyState.Loaded
                problem = null
                cached = it
            }
        } catch (e: AdbKeyUnreadableException) {
            // Nothing is cached on failure, so the next call reads the store again.
            throw unreadable(e)
        }
    }

    private fun create(): AdbIdentity = AdbIdentity.generate(name())
        .also {
            // The key is written before it is cached. If write throws, nothing is cached and state
            // is unchanged.
            store.write(it.keyPair.private.encoded)
            state = AdbKeyState.Created
            problem = null
            cached = it
        }

    private fun unreadable(e: AdbKeyUnreadableException): AdbKeyUnreadableException {
        state = AdbKeyState.Unreadable
        // Gives, for example, "stored key is not valid PKCS#8 <- <cause message>".
        problem = generateSequence<Throwable>(e) { it.cause }
            .joinToString(" <- ") { it.message ?: it.javaClass.simpleName }
            // The cause chain, capped at 200 characters.
            .take(200)
        log("stored adb key is unreadable; pair again to replace it", e)
        return e
    }
}
