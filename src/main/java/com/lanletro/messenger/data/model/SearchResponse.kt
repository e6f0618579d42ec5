/*
 * Holds user search results, defaulting to an empty list.
 */
package com.lanletro.messenger.data.model

data class SearchResponse(val results: List<User> = emptyList())
