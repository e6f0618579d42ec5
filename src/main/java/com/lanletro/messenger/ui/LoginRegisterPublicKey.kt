/*
 * Registers the public key, then refreshes the end-to-end encryption state, awaiting each step in
 * order.
 */
package com.lanletro.messenger.ui

/** Login bootstrap: register the public key, then refresh e2ee state. */
internal suspend fun loginRegisterPublicKey(viewModel: MessengerViewModel) {
    viewModel.repo.registerPublicKey()
    viewModel.refreshE2eeState()
}
