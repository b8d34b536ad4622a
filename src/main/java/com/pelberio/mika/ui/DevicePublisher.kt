package com.pelberio.mika.ui

import com.pelberio.mika.core.oauth.DeviceChallenge

/** Hands a device challenge to the view model to publish. */
private class DevicePublisher(private val model: ModelSetupViewModel) : (DeviceChallenge) -> Unit {
    /**
     * Publishing is left to the view model; this only forwards the challenge.
     */
    override fun invoke(challenge: DeviceChallenge) = model.publishDevice(challenge)
}
