/*
 * Holds shared timer constants and text helpers: parsing minute and needle-count input, labelling
 * photo stages, and formatting countdowns.
 */
package cn.minezo.qinghe.timer

import java.util.UUID
import kotlin.math.abs
import kotlinx.serialization.json.Json

const val MINUTE = 60_000L
internal val timerJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }
fun newId() = UUID.randomUUID().toString()
val presetTimerMinutes = listOf(15, 30, 45)
val timerMinuteRange = 1..999

/**
 * Returns null for text that is not a number or is outside 1..999.
 */
fun timerMinutesOrNull(text: String)=text.trim().toIntOrNull()?.takeIf{it in timerMinuteRange}

/**
 * Blank text means no count. Any other text that is not a number in 1..999 throws with a message
 * for the user.
 */
fun optionalNeedleCount(text: String): Int? {
    if (text.isBlank()) return null
    return text.trim().toIntOrNull()?.takeIf { it in 1..999 }
        ?: throw IllegalArgumentException("针数可留空；填写时请输入 1～999")
}

val PhotoMoment.stageLabel get() = when (this) { PhotoMoment.BEFORE -> "针前"; PhotoMoment.INSERTED -> "留针中"; PhotoMoment.AFTER -> "起针后" }

/**
 * Rounds the absolute value up to whole seconds, so 61001 ms and -61001 ms both show 01:02.
 */
fun countdown(millis: Long): String { val total = (abs(millis) + 999) / 1000; return "%02d:%02d".format(total / 60, total % 60) }
