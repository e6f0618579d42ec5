/*
 * Lists every screen the app's navigation can show, one constant per screen.
 */
package com.lanletro.messenger.ui

/** Screens the app can navigate to. */
enum class Route {
    CHATS, CHAT, CALLS, CONTACTS, PROFILE, PEER_PROFILE, GROUP_INFO, NEW_DIRECT, NEW_GROUP, NEW_CHANNEL, CHAT_THEME
}
