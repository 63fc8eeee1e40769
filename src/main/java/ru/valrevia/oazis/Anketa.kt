package ru.valrevia.oazis

import android.content.Context

/** Вопрос анкеты: vid «vybor» — один вариант, «mnogo» — несколько, иначе свой текст. */
data class Vopros(
    val kod: String,
    val tekst: String,
    val podskazka: String,
    val vid: String = "tekst",
    val varianty: List<String> = emptyList(),
    val otkrytyy: Boolean = false,
)

/**
 * Анкета: вопросы и мотивирующие фразы из ответов, которые хранятся в Nastroyki.
 */
object Anketa {
    /**
     * motivaciya reads answers by these codes, so renaming a code here means renaming it there
     * too.
     */
    val VOPROSY: List<Vopros> = listOf(
        Vopros("imya", "Как к тебе обращаться?",
            "Имя или как тебе приятно"),
        Vopros("zachem", "Зачем тебе Оазис? Своими словами",
            "Например: хочу высыпаться и больше времени с семьёй",
            otkrytyy = true),
        Vopros("mechta", "О чём ты мечтаешь?",
            "Большая мечта — дом у моря, своё дело, путешествие…"),
        Vopros("cel_god", "Главная цель на этот год?",
            "Например: накопить 300 000, выучить английский, сбросить 10 кг"),
        Vopros("cel_mesyac", "А на этот месяц — один шаг к ней?",
            "Маленький и понятный: 4 тренировки, 2 книги…"),
        Vopros("radi_kogo", "Ради кого ты это делаешь?",
            "Дети, любимый человек, родители, ты сам(а)…"),
        Vopros("vmesto", "Что ты любишь делать, когда не в телефоне?",
            "Спорт, прогулки, готовить, читать, рисовать…"),
        Vopros("kogda", "Когда тебя чаще всего затягивает в ленту?",
            "Можно несколько", "mnogo",
            listOf("Утром в кровати", "На работе", "В дороге",
                "Когда скучно", "Когда тревожно", "Вечером", "Перед сном")),
        Vopros("chuvstvo", "Что ты чувствуешь после часа в ленте?",
            "Честно", "vybor",
            listOf("Усталость", "Вину", "Раздражение", "Пустоту",
                "Тревогу", "Ничего особенного")),
        Vopros("chasov", "Сколько часов в день в телефоне — твой предел?",
            "Цифрой, например 2", "vybor", listOf("1", "2", "3", "4", "5")),
        Vopros("podyom", "Во сколько хочешь вставать?",
            "Для будущих целей «встаю в 6 и делаю зарядку»",
            "vybor", listOf("5:00", "5:30", "6:00", "6:30", "7:00", "7:30", "8:00")),
        Vopros("svobodnyy_chas", "Что ты сделаешь с одним свободным часом в день?",
            "Это и есть твой приз")
    )

    /**
     * Needs both a non-blank "zachem" answer and Nastroyki.anketa2; either alone does not count as
     * completed.
     */
    fun proydena(c: Context) =
        Nastroyki.otvet(c, "zachem").isNotBlank() && Nastroyki.anketa2(c)

    /**
     * Trimmed, so an answer of only spaces counts as empty and its phrase is skipped.
     */
    private fun ot(c: Context, kod: String) = Nastroyki.otvet(c, kod).trim()

    /** Случайная мотивирующая фраза из реальных ответов. */
    fun motivaciya(c: Context): String {
        // The name prefixes only the first dream phrase; with no name there is no stray comma.
        val imya = ot(c, "imya").let { if (it.isNotEmpty()) "$it, " else "" }
        val segodnya = java.time.LocalDate.now()
        // Days left in the year, e.g. day 300 of 365 gives 65, and the last day gives 0.
        val ostalosDney = segodnya.lengthOfYear() - segodnya.dayOfYear
        val spisok = mutableListOf<String>()
        if (ot(c, "mechta").isNotEmpty()) spisok += "${imya}ты мечтаешь: «${ot(c, "mechta")}». Лента к этому не приближает ни на шаг."
        // The figures are fixed text: 365 hours / 24 ≈ 15.2 days, shown as 15.
        if (ot(c, "mechta").isNotEmpty()) spisok += "Час в день без ленты = 365 часов в год = 15 суток на «${ot(c, "mechta")}»."
        if (ot(c, "cel_god").isNotEmpty()) spisok += "Цель года: «${ot(c, "cel_god")}». До конца года $ostalosDney дней — каждый на счету."
        if (ot(c, "cel_mesyac").isNotEmpty()) spisok += "Шаг этого месяца: «${ot(c, "cel_mesyac")}». Сделай сейчас хоть что-то для него."
        if (ot(c, "radi_kogo").isNotEmpty()) spisok += "Ты делаешь это ради: ${ot(c, "radi_kogo")}. Им нужен ты, а не твоя лента."
        if (ot(c, "vmesto").isNotEmpty()) spisok += "Ты любишь: ${ot(c, "vmesto")}. Может, лучше этим — прямо сейчас?"
        // "Ничего особенного" is left out; other answers are lowercased to fit mid-sentence.
        if (ot(c, "chuvstvo").isNotEmpty() && ot(c, "chuvstvo") != "Ничего особенного")
            spisok += "Ты сам(а) сказал(а): после ленты — ${ot(c, "chuvstvo").lowercase()}. Стоит ли оно того?"
        if (ot(c, "chasov").isNotEmpty()) spisok += "Твой предел — ${ot(c, "chasov")} ч в день в телефоне. Держи слово, данное себе."
        if (ot(c, "svobodnyy_chas").isNotEmpty()) spisok += "Свободный час — это «${ot(c, "svobodnyy_chas")}». Вот твой приз."
        // With no filled answers the list is empty and "" is returned.
        return spisok.randomOrNull() ?: ""
    }
}
