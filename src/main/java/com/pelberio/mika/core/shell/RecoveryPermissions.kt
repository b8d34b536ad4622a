package com.pelberio.mika.core.shell

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The recovery-consent lifecycle:
 *  - **Grant / revoke** runs the capability's commands in the builtin shell; a non-zero exit is
 *    surfaced as [PermissionResult.Failed]. An accessibility change is a *read-modify-write*
 *    (read current → add/remove ours → write back), never a bare `put`.
 *  - **Selecting while no shell is available** is *not* an error: the consent is queued in
 *    [RecoveryConsentStore] and applied by [applyWhenRunning] once the shell is Running.
 *  - **Startup reconcile** ([applyPending]) re-applies pending consent and records each capability
 *    that failed to apply in [autoFailed] (observable, so the UI can flag it).
 *  - **Revoke** ([revokeAll]) clears the applied consent and revokes what was applied.
 *
 * All actions are serialized behind one mutex.
 */
class RecoveryPermissions(
    private val runner: () -> ShellCommandRunner?,
    private val store: RecoveryConsentStore,
    private val packageName: String,
) {
    private val lock = Mutex()

    // Capabilities whose pending apply FAILED. The UI surfaces a hint for these. Observe via StateFlow.
    private val _autoFailed = MutableStateFlow<Set<RecoveryCapability>>(emptySet())
    val autoFailed: StateFlow<Set<RecoveryCapability>> = _autoFailed.asStateFlow()

    /** Set the user's consent for one capability. Without a shell, turning it ON is only queued. */
    suspend fun set(c: RecoveryCapability, on: Boolean): PermissionResult = lock.withLock {
        val cur = store.consent.value
        val sh = runner()
        if (sh == null) {
            if (on) {
                store.save(cur.chose(c, true)) // queue; applyWhenRunning wires it up later
                return@withLock PermissionResult.NoRunner
            }
            // Turning OFF while the shell is down: only safe if it was never actually applied (else the
            // system permission would outlive our record until the next revoke-call).
            if (!cur.isApplied(c)) {
                store.save(cur.chose(c, false))
                return@withLock PermissionResult.Done
            }
            // Already applied, so the store is left unchanged; clearing it now would hide a grant
            // that is still live.
            return@withLock PermissionResult.NoRunner
        }
        val result = run(sh, listOf(c), on)
        if (result == PermissionResult.Done) {
            // Reads the store again instead of using cur, so the save is based on the latest
            // consent.
            store.save(store.consent.value.chose(c, on).withApplied(c, on))
            _autoFailed.update { it - c } // a successful apply refutes any prior failure report
        }
        result
    }

    /**
     * Startup reconcile: (re)apply pending consent, and record each capability whose apply fails
     * in [autoFailed]. Returns the first failure, or [PermissionResult.Done].
     */
    suspend fun applyPending(): PermissionResult = lock.withLock {
        val sh = runner() ?: return@withLock PermissionResult.NoRunner
        var worst: PermissionResult? = null
        for (c in store.consent.value.pending) {
            val r = run(sh, listOf(c), on = true)
            // A capability that fails stays pending and is retried on the next reconcile.
            if (r == PermissionResult.Done) store.save(store.consent.value.withApplied(c, true))
            else if (worst == null) worst = r
            // Each outcome overwrites the earlier report for that capability, so a success clears
            // a stale failure.
            _autoFailed.update { if (r == PermissionResult.Done) it - c else it + c }
        }
        worst ?: PermissionResult.Done
    }

    /** Launch-once convenience: toggle earlier while Off → auto-apply the moment we see Running. */
    suspend fun applyWhenRunning(status: Flow<BuiltinShellStatus>) =
        status.collect { if (it == BuiltinShellStatus.Running) applyPending() }

    /**
     * Host-consent teardown: clear the applied consent and the failure report, then revoke what was
     * applied. The store is cleared even when no shell is available.
     */
    suspend fun revokeAll(): PermissionResult = lock.withLock {
        val cur = store.consent.value
        // The WRITE_SECURE_SETTINGS capabilities share one grant: revoking RestoreAfterReboot with
        // nothing else applied drops it for all of them.
        val toRevoke = cur.applied.filterNot { it.writesSecureSettings }.toSet() + RecoveryCapability.RestoreAfterReboot
        // Cleared before the revoke runs, so commands() sees no other applied capability holding
        // WRITE_SECURE_SETTINGS and issues the revoke. It also happens even when no shell is
        // available.
        store.save(cur.copy(emptySet()))
        _autoFailed.value = emptySet()

        val sh = runner() ?: return@withLock PermissionResult.NoRunner // cleared store → caller can still recover
        run(sh, toRevoke.toList(), on = false)
    }

    /**
     * Restart our accessibility service: turn it off, wait [gapMs], and turn it on again. If it isn't
     * enabled, it is only turned on. When re-enabling fails, the list read before is written back.
     */
    suspend fun restartAccessibility(gapMs: Long): PermissionResult = lock.withLock {
        val sh = runner() ?: return@withLock PermissionResult.NoRunner
        val me = PermissionCommands.accessibilityService(packageName)
        try {
            val current = sh.exec("settings get secure enabled_accessibility_services")
            // Not enabled yet, so there is nothing to stop; it is only turned on, with no gap.
            if (!AccessibilityList.contains(current, me)) {
                return@withLock runAll(sh, PermissionCommands.writeAccessibility(AccessibilityList.with(current, me)))
            }
            val off = runAll(sh, PermissionCommands.writeAccessibility(AccessibilityList.without(current, me)))
            if (off != PermissionResult.Done) return@withLock off
            // Once off, always try to turn it back on, even if the caller is cancelled.
            withContext(NonCancellable) {
                delay(gapMs)
                // Read again after the gap, so changes other apps made to the list while we were
                // off are kept.
                val now = sh.exec("settings get secure enabled_accessibility_services")
                val result = runAll(sh, PermissionCommands.writeAccessibility(AccessibilityList.with(now, me)))
                if (result != PermissionResult.Done) {
                    runCatching {
                        // Rollback restores the list read before turning off, with our service in
                        // it. Its own failure is swallowed, so the caller sees the re-enable
                        // failure.
                        runAll(sh, PermissionCommands.writeAccessibility(AccessibilityList.with(current, me)))
                    }
                }
                result
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancellation stays cancellation instead of becoming a Failed
            // result.
            throw e
        } catch (e: Exception) {
            PermissionResult.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /** Apply or revoke each capability; returns the first failure, or [PermissionResult.Done]. */
    private suspend fun run(
        shell: ShellCommandRunner,
        capabilities: List<RecoveryCapability>,
        on: Boolean,
    ): PermissionResult {
        var worst: PermissionResult? = null
        for (c in capabilities) {
            val r = try {
                runAll(shell, commands(shell, c, on))
            } catch (e: CancellationException) {
                // Same as above: cancellation must not be reported as a command failure.
                throw e
            } catch (e: Exception) {
                PermissionResult.Failed(e.message ?: e.javaClass.simpleName)
            }
            // Keeps going after a failure, so every capability is attempted; only the first
            // failure is returned.
            if (r != PermissionResult.Done && worst == null) worst = r
        }
        return worst ?: PermissionResult.Done
    }

    /** The shell commands that turn [c] on or off. */
    private suspend fun commands(shell: ShellCommandRunner, c: RecoveryCapability, on: Boolean): List<String> =
        when (c) {
            RecoveryCapability.RestoreAfterReboot, RecoveryCapability.AutoWirelessDebugging ->
                if (on) {
                    listOf(PermissionCommands.grantWriteSecureSettings(packageName))
                } else if (RecoveryCapability.entries.any {
                        it != c && it.writesSecureSettings && store.consent.value.isApplied(it)
                    }
                ) {
                    // Another applied capability still needs WRITE_SECURE_SETTINGS.
                    emptyList()
                } else {
                    listOf(PermissionCommands.revokeWriteSecureSettings(packageName))
                }
            RecoveryCapability.BatteryWhitelist ->
                listOf(
                    if (on) PermissionCommands.whitelistAdd(packageName)
                    else PermissionCommands.whitelistRemove(packageName),
                )
            RecoveryCapability.Accessibility -> {
                // Read-modify-write, so other apps' accessibility services in the list are kept.
                val current = shell.exec("settings get secure enabled_accessibility_services")
                val me = PermissionCommands.accessibilityService(packageName)
                PermissionCommands.writeAccessibility(
                    if (on) AccessibilityList.with(current, me) else AccessibilityList.without(current, me),
                )
            }
        }

    /** Run each command in order, stopping at the first one that doesn't exit with 0. */
    private suspend fun runAll(shell: ShellCommandRunner, list: List<String>): PermissionResult {
        for (cmd in list) {
            // The command is wrapped so its exit code can be parsed from the output.
            val out = shell.exec(PermissionCommands.checked(cmd))
            if (PermissionCommands.exitCode(out) != 0) {
                return PermissionResult.Failed("$cmd: ${out.trim()}")
            }
        }
        return PermissionResult.Done
    }
}
