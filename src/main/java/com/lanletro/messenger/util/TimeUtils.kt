/*
 * Turns server timestamp strings into epoch milliseconds and renders them as Moscow-time text for
 * the UI. parseEpochMillis picks a path: strings ending in Z or a numeric offset go through
 * java.time parsing, and anything else is read as UTC with SimpleDateFormat. Every formatting
 * function goes through it. When parsing yields null, formatMoscow falls back to cutting the clock
 * time straight out of the string, and lastSeenLabel returns a generic label.
 */
package com.lanletro.messenger.util

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Единый источник времени для UI.
 *
 * Строка времени вида `...+00:00` / `...Z` / `... +00` или без зоны (как UTC)
 * парсится в мгновение (epoch) и форматируется в зоне Europe/Moscow.
 */
object TimeUtils {

    /**
     * Resolved once and shared by every call, both as a TimeZone for SimpleDateFormat and as a
     * ZoneId for java.time.
     */
    private val MOSCOW = TimeZone.getTimeZone("Europe/Moscow")

    /** Парсит строку времени в epoch millis (мгновение, в UTC-шкале). */
    fun parseEpochMillis(raw: String?): Long? {
        if (raw.isNullOrBlank()) return null
        val s = raw.trim()
        return try {
            when {
                // Уже есть зона: +00, +00:00, Z → парсим как момент с зоной; дата без времени
                // ("2024-06-05" кончается на "-05") — без зоны
                s.endsWith("Z") || Regex("[+-]\\d{2}(:?\\d{2})?$").containsMatchIn(s) ->
                    parseWithZone(s) ?: parseAsUtc(s)
                // Зоны нет → трактуем как UTC
                else -> parseAsUtc(s)
            }
        } catch (_: Throwable) {
            // If the zoned path throws, the string is retried as a zone-less UTC time.
            parseAsUtc(s)
        }
    }

    private fun parseWithZone(s: String): Long? {
        // OffsetDateTime требует "+00:00"; приводим "+00" → добавляем ":00"
        val spaced = s.replace(" ", "T")
        return try {
            // Spaces were turned into "T" just above, so "2024-06-05 18:12:30+03:00" parses as ISO
            // text.
            OffsetDateTime.parse(spaced).toInstant().toEpochMilli()
        } catch (_: Throwable) {
            try {
                Instant.parse(spaced).toEpochMilli()
            } catch (_: Throwable) {
                // Последняя попытка: +00 → +00:00
                // Returns null when every attempt fails, and parseEpochMillis passes that null on.
                Regex("([+-]\\d{2})$").find(spaced)?.let {
                    // For example, "…18:12:30+03" becomes "…18:12:30+03:00".
                    spaced + ":00"
                }?.let {
                    try {
                        OffsetDateTime.parse(it).toInstant().toEpochMilli()
                    } catch (_: Throwable) {
                        null
                    }
                }
            }
        }
    }

    private fun parseAsUtc(s: String): Long? {
        // Drops any fraction, for example "2024-06-05T18:12:30.123" becomes "2024-06-05 18:12:30".
        val cleaned = s.replace("T", " ").substringBefore(".")
        // The longest pattern comes first because parse reads only a prefix. Trying "yyyy-MM-dd"
        // first would succeed on a full timestamp and silently drop the time.
        val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")
        for (p in patterns) {
            try {
                // A new formatter per attempt, pinned to UTC, so the device zone never shifts the
                // result.
                val f = SimpleDateFormat(p, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                val d = f.parse(cleaned)
                if (d != null) return d.time
            } catch (_: Throwable) {
            }
        }
        return null
    }

    /** Форматирует в Europe/Moscow заданным паттерном. */
    fun formatMoscow(raw: String?, pattern: String): String {
        val ms = parseEpochMillis(raw) ?: return naiveFallback(raw, pattern)
        // The Russian locale affects only month and day names when a pattern asks for them.
        val f = SimpleDateFormat(pattern, Locale("ru"))
        f.timeZone = MOSCOW
        return f.format(Date(ms))
    }

    /** "18:12" по Москве. */
    fun timeHm(raw: String?): String = formatMoscow(raw, "HH:mm")

    /** "был(а) сегодня в 18:12" / "был(а) вчера в 18:12" / "был(а) 05.06 в 18:12" — по Москве. */
    fun lastSeenLabel(raw: String?): String {
        val ms = parseEpochMillis(raw) ?: return "был(а) недавно"
        val zone = MOSCOW.toZoneId()
        val last = Instant.ofEpochMilli(ms).atZone(zone)
        // Compares calendar dates in Moscow. A visit at 23:50 Moscow time, checked at 00:10, reads
        // as yesterday.
        val now = ZonedDateTime.now(zone).toLocalDate()
        val day = last.toLocalDate()
        val time = last.format(DateTimeFormatter.ofPattern("HH:mm"))
        return when (day) {
            now -> "был(а) сегодня в $time"
            now.minusDays(1) -> "был(а) вчера в $time"
            else -> "был(а) ${last.format(DateTimeFormatter.ofPattern("dd.MM"))} в $time"
        }
    }

    /** "dd.MM.yyyy HH:mm" по Москве. */
    fun dateTime(raw: String?): String = formatMoscow(raw, "dd.MM.yyyy HH:mm")

    /** Запасной вариант, когда строку не удалось распарсить. */
    private fun naiveFallback(raw: String?, pattern: String): String {
        if (raw.isNullOrBlank()) return ""
        // "2024-06-05T18:12:30" becomes "18:12". A string without a space keeps its first five
        // characters, and patterns without HH get raw back unchanged.
        val cleaned = raw.replace("T", " ").substringAfter(" ").take(5)
        return if (pattern.contains("HH")) cleaned else raw
    }
}
