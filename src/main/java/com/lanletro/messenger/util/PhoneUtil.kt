/*
 * Formats a stored phone number for display.
 */
package com.lanletro.messenger.util

object PhoneUtil {
    /** "+79991234567" gives "+7 999 123-45-67"; other numbers stay as given, none gives "". */
    fun display(phone: String?): String {
        val d = phone.orEmpty().filter { it.isDigit() }
        if (d.length != 11 || d[0] !in "78") return phone.orEmpty()
        return "+7 ${d.substring(1, 4)} ${d.substring(4, 7)}-${d.substring(7, 9)}-${d.substring(9)}"
    }
}
