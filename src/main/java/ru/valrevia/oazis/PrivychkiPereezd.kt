package ru.valrevia.oazis

import android.content.Context
import java.time.LocalDate

/**
 * Разовый переезд привычек из «Дел» в Оазис — вместе с отметками. «Дела» отдают их по мосту
 * методом «privychki_pereezd»: массивы nazvanie, raz и otmetki (даты через запятую).
 */
object PrivychkiPereezd {

    private fun prefs(c: Context) = c.getSharedPreferences("oazis", Context.MODE_PRIVATE)

    fun gotovo(c: Context): Boolean = prefs(c).getBoolean("privychki_pereezd", false)

    /** Забирает привычки один раз; «Дела» недоступны — попробует при следующем запуске. */
    @Synchronized
    fun zabrat(c: Context) {
        if (gotovo(c)) return
        val b = Dela.vyzov(c, "privychki_pereezd") ?: return
        val nazvaniya = b.getStringArray("nazvanie").orEmpty()
        val raz = b.getIntArray("raz") ?: IntArray(nazvaniya.size) { 7 }
        val otmetki = b.getStringArray("otmetki").orEmpty()
        val baza = PrivychkiBaza(c)
        nazvaniya.forEachIndexed { i, nazvanie ->
            val dni = otmetki.getOrNull(i).orEmpty().split(",").filter { it.isNotBlank() }
                .map { LocalDate.parse(it.trim()) }
            // История начинается с первой отметки, иначе сила привычки её бы не учла.
            val id = baza.dobavit(nazvanie, raz.getOrElse(i) { 7 }, emptyList(),
                sozdano = (dni + LocalDate.now()).min())
            dni.forEach { baza.otmetit(id, it) }
        }
        prefs(c).edit().putBoolean("privychki_pereezd", true).putInt("privychki_iz_del_n", nazvaniya.size).apply()
    }
}
