/*
 * Forwards to MessengerViewModel.loadAuthMethods and returns whatever it returns.
 */
package com.lanletro.messenger.ui

class LoadAuthMethods(private val vm: MessengerViewModel) {
    fun run() = vm.loadAuthMethods()
}
