package ru.valrevia.oazis

import kotlin.math.roundToInt

data class Cel(
    val id: Long, val nazvanie: String, val cel: Double, val shag: Double,
    val edinica: String, val povtor: String, val dni: String,
    val sozdano: java.time.LocalDate, val nakopleno: Double = 0.0
) {
    /**
     * e.g. 150 of 200 gives 75; overshoot caps at 100; cel <= 0 gives 0.
     */
    val procent: Int get() = if (cel <= 0) 0 else
        ((nakopleno / cel) * 100.0).roundToInt().coerceIn(0, 100)
    val dostignuta: Boolean get() = cel > 0 && nakopleno >= cel
    /**
     * Never negative once the goal is passed.
     */
    val ostalos: Double get() = (cel - nakopleno).coerceAtLeast(0.0)
}
