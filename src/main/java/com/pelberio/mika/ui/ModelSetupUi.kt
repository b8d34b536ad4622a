package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.settings.ModelOption
import com.pelberio.mika.settings.ModelOptions
import com.pelberio.mika.settings.Provider
import com.pelberio.mika.settings.RoleChoice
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

    /** A model of a provider saved without a test is probed before it takes a role. */
    fun probeBeforePick(role: com.pelberio.mika.core.model.ModelRole, providerId: String): Boolean =
        providers.firstOrNull { it.id == providerId }?.savedUntested == true

    /** Models of [p] that a role uses and that have not passed the tool-call test; a provider saved untested has its own note. */
    fun unverified(p: Provider): List<String> {
        if (p.savedUntested) return emptyList()
        return configs.filter { it.providerId == p.id && it.id in roles.referenced }.map { it.model }.distinct().filter(p::untested)
    }

    /** The add form shows while open, and always while no provider exists. */
    val showForm: Boolean get() = formOpen || providers.isEmpty()

    /** Onboarding moves on once a main model is chosen. */
    val canNext: Boolean get() = roles.main != null

    /** A provider saved without a test, whose model is probed when it is picked. */
    val pickToProbe: String? get() = providers.firstOrNull { it.savedUntested }?.id

    fun untested(p: Provider): Boolean = p.savedUntested

    /** A ChatGPT provider whose account is no longer signed in. */
    fun signedOut(p: Provider): Boolean = p.kind == ProviderConfig.Kind.ChatGpt && chatGptAccount?.signedIn != true

    fun options(p: Provider): List<ModelOption> = ModelOptions.ofProvider(p, configs)

    /** Models in use first, then by name. */
    fun sortedOptions(p: Provider): List<ModelOption> =
        options(p).sortedWith(compareBy({ rolesOf(p.id, it.id).isEmpty() }, { it.id.lowercase() }))

    /** Roles served by a model of [p]. */
    fun rolesOf(p: Provider): List<ModelRole> = ModelRole.entries.filter { configFor(it)?.providerId == p.id }

    /** Roles served by [model] of provider [providerId]. */
    fun rolesOf(providerId: String, model: String): List<ModelRole> =
        ModelRole.entries.filter { role -> configFor(role)?.let { it.providerId == providerId && it.model == model } == true }

    /** [role] is set to exactly this model (not through Same as main). */
    fun picked(role: ModelRole, providerId: String, model: String): Boolean =
        (roles[role] as? RoleChoice.Model)?.let { c -> configs.firstOrNull { it.id == c.configId } }
            ?.let { it.providerId == providerId && it.model == model } == true
}
