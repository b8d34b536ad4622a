package com.pelberio.mika.ui

import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.ProviderConfig
import com.pelberio.mika.settings.RoleChoices
import com.pelberio.mika.voice.SpeechChoice
import com.pelberio.mika.voice.SystemCapability

/** Everything the model pages show: the store's providers and roles, the add form and each running job. */
data class ModelSetupUi(
    val providers: List<Provider> = emptyList(),
    val configs: List<ProviderConfig> = emptyList(),
    val roles: RoleChoices = RoleChoices(),
    /** Providers that have a stored key. */
    val keyedIds: Set<String> = emptySet(),
    val chatGptAccount: ChatGptAccount? = null,
    val xaiAccount: SubscriptionAccount? = null,
    val openRouterAccount: SubscriptionAccount? = null,
    val speechChoice: SpeechChoice = SpeechChoice.Auto,
    val systemSpeech: SystemCapability = SystemCapability(false, false),
    val form: AddForm,
    val formOpen: Boolean = false,
    /** What the last listing probe refused, or which fallback it took. */
    val probeNote: String? = null,
    val probeStatus: String? = null,
    val chatGptSignIn: ListState = ListState.Idle,
    /** The last ChatGPT sign-out could not remove the credentials. */
    val chatGptLinked: Boolean = false,
    val chatGptWelcome: Boolean = false,
    val accountSignIn: AccountSignInUi = AccountSignInUi(),
    /** The provider a sign-in has just connected, until the page has said so. */
    val signInNotice: String? = null,
    val listing: Map<String, ListState> = emptyMap(),
    val manualPick: Map<String, ListState> = emptyMap(),
    val retest: Map<String, ListState> = emptyMap(),
    /** The provider whose speech model is being tested. */
    val speechTesting: String? = null,
) {
    fun configFor(role: com.pelberio.mika.core.model.ModelRole): ProviderConfig? =
        roles.resolve(role)?.let { id -> configs.firstOrNull { it.id == id } }

    fun providerOf(cfg: ProviderConfig): Provider? = providers.firstOrNull { it.id == cfg.providerId }

    /** Models of [p] that a role uses and that have not passed the tool-call test; a provider saved untested has its own note. */
    fun unverified(p: Provider): List<String> {
        if (p.savedUntested) return emptyList()
        return configs.filter { it.providerId == p.id && it.id in roles.referenced }.map { it.model }.distinct().filter(p::untested)
    }
}
