/*
 * Defines fixed category label strings; any comparison against them must match these exact texts.
 */
package com.lanletro.messenger.ui.chat

internal object WpCat {
    const val FAVORITES = "Избранное"
    const val BRIGHT = "Яркий"
    const val NATURE = "Природа"
    const val ABSTRACT = "Абстракция и космос"
    const val MINIMAL = "Минимализм и узоры"
    const val SOLID = "Сплошные цвета"
}
