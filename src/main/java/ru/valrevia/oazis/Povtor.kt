package ru.valrevia.oazis

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Разбор расписания напоминаний.
 *
 * Форматы строки povtor:
 *   •v:09:00,19:00       — в перечисленное время
 *   •k:30@09:00-21:00    — каждые N минут в окне от-до
 *
 * Дни: строка цифр 1..7 (1 = пн … 7 = вс), пустое/без цифр = каждый день.
 */
object Povtor {

    /** Минимальный интервал в минутах для формата k:. */
    const val MIN_MINUT = 10

    /** Времена срабатывания в сутках (формат v:), по возрастанию. Пусто — если формат не v:. */
    fun vremena(povtor: String): List<LocalTime> {
        if (!povtor.startsWith("v:")) return emptyList()
        // Entries that fail to parse are dropped without error.
        return povtor.removePrefix("v:").split(",")
            .mapNotNull { runCatching { LocalTime.parse(it.trim()) }.getOrNull() }.sorted()
    }

    /** Триплет (минут, с, до) или null. */
    fun interval(povtor: String): Triple<Int, LocalTime, LocalTime>? {
        val m = Regex("""^k:(\d+)@(\d{2}:\d{2})-(\d{2}:\d{2})$""").find(povtor.trim()) ?: return null
        // Intervals below MIN_MINUT are raised, so k:5@… runs every 10 minutes.
        val min = m.groupValues[1].toInt().coerceAtLeast(MIN_MINUT)
        val s = runCatching { LocalTime.parse(m.groupValues[2]) }.getOrNull() ?: return null
        val d = runCatching { LocalTime.parse(m.groupValues[3]) }.getOrNull() ?: return null
        return Triple(min, s, d)
    }

    /** Собирают строку povtor в форматах v: и k:. */
    fun vremenaV(spisok: List<String>) = "v:" + spisok.distinct().sorted().joinToString(",")
    fun intervalV(minut: Int, s: String, d: String) = "k:${minut.coerceAtLeast(MIN_MINUT)}@$s-$d"

    /** Все дни недели. 1=пн … 7=вс. */
    const val VSE_DNI = "1234567"

    /**
     * Ближайший момент срабатывания после seychas (ищется на 9 дней вперёд, с учётом дней недели).
     * Если ни времён, ни интервала нет — null.
     */
    fun sleduyushchee(povtor: String, dni: String, seychas: LocalDateTime): LocalDateTime? {
        val tt = vremena(povtor)
        val iv = interval(povtor)
        if (tt.isEmpty() && iv == null) return null
        val d = dni.filter { it in '1'..'7' }.ifEmpty { VSE_DNI }
        // Days 0..8 include today, so times still ahead today come first, and a weekday listed
        // only once is still reached after today's times pass.
        return (0L..8L).asSequence()
            .map { seychas.toLocalDate().plusDays(it) }
            .filter { d.contains(it.dayOfWeek.value.toString()) }
            .flatMap { day ->
                val v = if (iv != null) {
                    val (min, s, e) = iv
                    // Stops when adding min wraps past midnight or passes e. For example,
                    // k:30@09:00-21:00 gives 09:00, 09:30 … 21:00, which is 25 times; if s is
                    // after e, it gives nothing.
                    generateSequence(s) { it.plusMinutes(min.toLong()).takeIf { t -> t.isAfter(it) && !t.isAfter(e) } }
                        .takeWhile { !it.isAfter(e) }.toList()
                } else tt
                v.map { day.atTime(it) }
            }
            .firstOrNull { it.isAfter(seychas) }
    }

    /** Понятно с первого взгляда, когда оно придёт. Для выдачи юзеру. */
    fun opisanie(povtor: String, dni: String): String {
        val suffix = interval(povtor)?.let { (min, s, e) -> "каждые $min мин с $s до $e" }
            ?: vremena(povtor).takeIf { it.isNotEmpty() }?.let { "в ${it.joinToString(", ")}" }
            ?: return "без напоминаний"
        val d = dni.filter { it in '1'..'7' }.ifEmpty { VSE_DNI }
        val den = when (d) {
            VSE_DNI -> "каждый день"
            "12345" -> "по будням"
            "67" -> "по выходным"
            else -> d.map { "пн вт ср чт пт сб вс".split(" ")[it - '1'] }.joinToString(", ")
        }
        return "$den $suffix"
    }

}
