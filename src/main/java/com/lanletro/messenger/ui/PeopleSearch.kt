/*
 * Returns the users MessengerViewModel.searchPeople yields for the query string.
 */
package com.lanletro.messenger.ui

import com.lanletro.messenger.data.model.User

class PeopleSearch(private val vm: MessengerViewModel) {
    suspend operator fun invoke(q: String): List<User> = vm.searchPeople(q)
}
