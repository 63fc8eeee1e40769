/*
 * Holds the option lists for the feedback kind, section and importance, and assembles the chosen
 * values with free text into one JSONObject. Device details are added only when the user allows
 * technical info.
 */
package ru.valrevia.oazis

import android.content.Context
import android.os.Build
import org.json.JSONObject

/**
 * Варианты полей и готовый JSON для формы обратной связи.
 */
object ObratnayaSvyaz {

    val VIDY = listOf(
        "💡 Предложение по улучшению",
        "🐞 Ошибка — что-то не работает",
        "❓ Вопрос",
        "⭐ Отзыв",
        "✉️ Другое",
    )

    val RAZDELY = listOf(
        "Закрытие лент",
        "Режимы и расписание",
        "Ключ доверия",
        "Окно изменений",
        "Счётчик и «зачем»",
        "Подписка и оплата",
        "Уведомления и напоминания",
        "Внешний вид",
        "",
    )

    val VAZHNOST = listOf(
        "Мелочь, но приятно",
        "Мешает пользоваться",
        "Очень нужно",
    )

    fun soobshchenie(
        kontekst: Context, vid: String, razdel: String, vazhnost: String,
        tekst: String, kontakt: String, tehinfo: Boolean,
    ): JSONObject = JSONObject().apply {
        put("", "")
        put("", Svyaz.idUstanovki(kontekst))
        put("", vid)
        put("razdel", razdel)
        put("vazhnost", vazhnost)
        // Text is trimmed and capped at 3000 characters, and the contact at 120, so a pasted block
        // cannot grow the message without limit.
        put("tekst", tekst.trim().take(3000))
        put("kontakt", kontakt.trim().take(120))
        put("tehinfo", tehinfo)
        // Maker, model and Android release are read from Build only in this branch.
        if (tehinfo) {
            put("versiya", "1.15")
            put("", 27)
            put("sborka", "")
            put("telefon", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("android", Build.VERSION.RELEASE)
        }
    }
}
