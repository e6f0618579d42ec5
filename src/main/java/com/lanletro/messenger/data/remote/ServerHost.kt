/*
 * The one setting that points every host the code names at another server: the system property
 * messenger.server (for example http://127.0.0.1:8080/). Unset, each host stays as given; set, a
 * host URL keeps its path and query and takes the setting's scheme, host and port.
 */
package com.lanletro.messenger.data.remote

object ServerHost {
    const val PROPERTY = "messenger.server"

    fun resolve(url: String): String {
        val server = System.getProperty(PROPERTY)?.trim()?.trimEnd('/')?.ifBlank { null } ?: return url
        return url.replaceFirst(Regex("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*"), server)
    }
}
