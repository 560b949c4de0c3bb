package com.tellemex.ui.screens

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Server times come as ISO-8601 or "yyyy-MM-dd HH:mm:ss" (local time); anything else sorts first.
fun String.parseMessageInstant(): Instant =
    runCatching { OffsetDateTime.parse(this).toInstant() }
        .recoverCatching { LocalDateTime.parse(trim().replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant() }
        .getOrDefault(Instant.EPOCH)

// "HH:mm" for today, "d MMM" before; text that is no time (e.g. "Just now") is shown as it is.
fun String.formatMessageTime(): String {
    val instant = parseMessageInstant()
    if (instant == Instant.EPOCH) return this
    val time = instant.atZone(ZoneId.systemDefault())
    val pattern = if (time.toLocalDate() == LocalDate.now()) "HH:mm" else "d MMM"
    return time.format(DateTimeFormatter.ofPattern(pattern, Locale.UK))
}
