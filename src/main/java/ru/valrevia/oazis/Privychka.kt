package ru.valrevia.oazis

import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit

// =======================================================================
//  ПРИВЫЧКА — частота, «зачем», цель в днях.
// =======================================================================

data class Privychka(
    val id: Long, val nazvanie: String, val razVNedelyu: Int, val cvet: Long,
    val sozdano: LocalDate,
    val zachem: String = "",
    val minimum: String = "",               // «минимум для себя» — честно, хватит и этого
    val napominaniya: List<String> = emptyList(), // короткие напоминания про себя («думай про …»)
    val okno: String? = null,               // время суток, когда уместно: «08:00-10:00»
    val dneyCel: Int? = null,               // одноразовое испытание: на сколько дней
) {
    /**
     * Seven or more times a week counts as every day.
     */
    val kazhdyyDen get() = razVNedelyu >= 7

    /**
     * For example, 3 gives "3 раза в неделю", while 1 and 5 give "раз".
     */
    fun chastota(): String = if (kazhdyyDen) "каждый день"
        else "$razVNedelyu ${if (razVNedelyu in 2..4) "раза" else "раз"} в неделю"

    // Порядковый день одноразового испытания (1-й, 2-й, …).
    fun denNomer(seg: LocalDate = LocalDate.now()): Int =
        (ChronoUnit.DAYS.between(sozdano, seg).toInt() + 1)

    // «день 7 из 21» — для значка и шкалы. null, если привычка не одноразовая.
    fun progress(seg: LocalDate = LocalDate.now()): String? = dneyCel?.let {
        "день ${minOf(denNomer(seg), it)} из $it"
    }

    // До когда день считается прожитым: правый край «окна», если он позже 06:00,
    // иначе 21:00.
    fun konecDnya(): LocalTime {
        // Takes the part after the first dash: "08:00-10:00" gives 10:00. A missing or unparsable
        // end becomes null.
        val h = okno?.split("-")?.getOrNull(1)?.let { runCatching { LocalTime.parse(it) }.getOrNull() }
        // An end at or before 06:00, as in "22:00-02:00", falls back to 21:00.
        return if (h != null && h.isAfter(LocalTime.of(6, 0))) h else LocalTime.of(21, 0)
    }

    // Имя без ведущих знаков, которые не буквы и не цифры.
    // Если ничего не осталось — исходное название.
    fun chistoeNazvanie(): String =
        nazvanie.replace(Regex("^[^\\p{L}\\d]+"), "").trim().ifEmpty { nazvanie }
}
