/*
 * Builds the title and body pairs for habit notifications from a habit's own fields, its strength
 * percentage and its miss count. tekst cleans the habit's wish and minimum, then takes three
 * recovery phrasings when there was at least one miss, or three reminder phrasings otherwise. It
 * picks one of them by the date and the habit id, so the choice stays the same for the whole day.
 * prazdnik gives the pair for a completed term.
 */
package ru.valrevia.oazis

import java.time.LocalDate

/**
 * Короткие поддерживающие фразы для уведомлений о привычке: заголовок и текст.
 * В текст подставляются желание (zachem), минимум (minimum) и прогресс (progress).
 */
object MotivaciyaPrivychki {

    fun tekst(
        privychka: Privychka,
        sila: Int,
        propuskov: Int,
        segodnya: LocalDate = LocalDate.now(),
    ): Pair<String, String> {
        val nazvanie = "" + privychka.chistoeNazvanie() + ""
        // A leading "хочу", "чтобы", "чтоб" or "для того чтобы" is stripped, case-insensitively,
        // so the wish fits after "Ты же хочешь": "хочу бегать" gives "Ты же хочешь бегать."
        val zhelanie = privychka.zachem.trim().trimEnd(*charArrayOf())
            .replace(Regex("^(хочу|чтобы|чтоб|для того чтобы)\\s+", RegexOption.IGNORE_CASE), "")
        // An empty minimum falls back to "хотя бы 2 минуты", so the phrases never show an empty
        // step.
        val minimum = privychka.minimum.trim().trimEnd(*charArrayOf()).ifEmpty { "хотя бы 2 минуты" }
        val zelanieFraza = if (zhelanie.isNotEmpty()) " Ты же хочешь $zhelanie." else ""
        // A null progress leaves no trailing sentence.
        val progress = privychka.progress(segodnya)?.let { "$it." } ?: ""
        val varianty: List<Pair<String, String>> = when {
            propuskov >= 1 -> listOf(
                "Не пропускай дважды" to (
                    "$nazvanie вчера не получилось — это нормально. Главное — не пропустить второй раз подряд.$zelanieFraza Хватит и малого: $minimum."
                ),
                "Ещё есть шанс сегодня" to (
                    "$nazvanie$zelanieFraza Сила привычки $sila % — один день её не сломает, а сегодняшний вернёт рост. $minimum — и день засчитан."
                ),
                "Вернёмся?" to (
                    "Пара пропусков бывает у всех, кто меняется по-настоящему.$zelanieFraza Начни с минимума: $minimum. Завтра будет легче."
                ),
            )
            else -> listOf(
                "Сегодня ещё не отмечено: $nazvanie" to (
                    "Ещё есть время.$zelanieFraza$minimum — уже шаг.$progress"
                ),
                "Ты — человек, который не сдаётся" to (
                    "$nazvanie — часть тебя, а не обязанность.$zelanieFraza Сделай $minimum прямо сейчас.$progress"
                ),
                "Сила привычки $sila %" to (
                    "Всё, что уже вложено, — не зря.$zelanieFraza Отметь $nazvanie сегодня, хватит и минимума: $minimum."
                ),
            )
        }
        // Стабильный выбор варианта по дню года и привычке.
        val indeks = (segodnya.dayOfYear + privychka.id.toInt()) % varianty.size
        return varianty[indeks]
    }

    fun prazdnik(privychka: Privychka, sila: Int): Pair<String, String> {
        val dneyCel = privychka.dneyCel
        val nazvanie = privychka.chistoeNazvanie()
        return "$dneyCel$nazvanie" to
            "Весь срок пройден. Сила привычки $sila %. Продолжаем — теперь это уже твоё."
    }
}
