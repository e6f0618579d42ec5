/*
 * While on the peer-profile route it loads the profile for the stored id, skipping a null id. On
 * any other route it clears the profile.
 */
package com.lanletro.messenger.ui

import androidx.compose.runtime.MutableState

internal suspend fun syncPeerProfile(
    vm: MessengerViewModel,
    route: MutableState<Route>,
    peerProfileId: MutableState<String?>,
) {
    if (route.value == Route.PEER_PROFILE) {
        val id = peerProfileId.value
        if (id != null) vm.loadPeerProfile(id)
    } else {
        vm.clearPeerProfile()
    }
}
