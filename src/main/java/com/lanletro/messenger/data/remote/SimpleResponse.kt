/*
 * The bare ok reply of data.model, under this package's name.
 */
package com.lanletro.messenger.data.remote

typealias SimpleResponse = com.lanletro.messenger.data.model.SimpleResponse
