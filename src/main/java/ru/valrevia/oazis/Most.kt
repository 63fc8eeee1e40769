/*
 * A content provider used only through call(), which checks the caller's UID and then dispatches
 * by method name to purchase pausing, status, habit marking or reporting, or daily statistics. The
 * two purchase-pause methods are checked with Podpis.dengi and passed to Pokupki.most. Every other
 * method first needs Podpis.svoy. The habit and statistics branches clear the binder calling
 * identity around their work and restore it in finally.
 */
package ru.valrevia.oazis

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle

/**
 * Мост-провайдер: «Дела» получают данные Оазиса через call(). Звонящий проверяется по UID;
 * методы паузы покупок доступны только «Деньгам».
 */
class Most : ContentProvider() {

    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ) = null

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val ctx = context ?: return null

        // Пауза покупок — отдельная проверка звонящего, обработка в Pokupki.
        if (method == "pauza_magazinov" || method == "pauza_status") {
            // This check runs before the Podpis.svoy check, so a UID accepted by Podpis.dengi can
            // reach these two methods even if Podpis.svoy would reject it.
            if (!Podpis.dengi(ctx, Binder.getCallingUid()))
                throw SecurityException("Пауза покупок — только для «Денег»")
            return Pokupki.most(ctx, method, extras)
        }

        if (!Podpis.svoy(ctx, Binder.getCallingUid()))
            throw SecurityException("Окно открыто только для «Дел»")

        return when (method) {

            // — Состояние связи и версия моста. —
            "status" -> Bundle().apply {
                // The version is a fixed 2. The flag is read without clearing the calling
                // identity, unlike the branches below.
                putBoolean("vkl", Nastroyki.svyazDela(ctx))
                putInt("versiya", 2)
            }

            // — Привычки: отметить одну или рассказать обо всех. —
            "privychka_otmetit", "privychki_kak" -> {
                // The token from clearCallingIdentity is restored in finally, so the identity is
                // reset even when PrivychkiBaza throws.
                val tok = Binder.clearCallingIdentity()
                try {
                    val baza = PrivychkiBaza(ctx)
                    // Habits are joined with ". " and one final "." is added. With no habits,
                    // joinToString gives an empty string, so the fallback message is used instead.
                    if (method == "privychki_kak") Bundle().apply {
                        // Сила каждой привычки — числом и словами, и выполнена ли норма сегодня.
                        putString("tekst", baza.vse().joinToString(". ") { p ->
                            val otmetki = baza.otmetki(p.id)
                            val proc = SilaPrivychki.procent(p, otmetki)
                            "${p.chistoeNazvanie()}: сила $proc процентов, " +
                                SilaPrivychki.slovami(proc) +
                                if (SilaPrivychki.normaVypolnena(p, otmetki)) ", сегодня сделано" else ""
                        }.ifEmpty { "Привычек пока нет — заведите их в Оазисе" } + ".")
                    }
                    else {
                        // Ищем привычку по arg и отмечаем её; не нашли — пустой ответ.
                        val nasli = baza.nayti(arg ?: "") ?: return Bundle()
                        // This line runs only after nayti found a match. The early return Bundle()
                        // above still passes through finally.
                        baza.otmetit(nasli.id)
                        Bundle().apply {
                            putString("tekst", "Отметила «${nasli.chistoeNazvanie()}» в Оазисе. " +
                                "Сила привычки ${SilaPrivychki.procent(nasli, baza.otmetki(nasli.id))} " +
                                "процентов.")
                        }
                    }
                } finally { Binder.restoreCallingIdentity(tok) }
            }

            // — Статистика за arg дней (по умолчанию 7, от 1 до 60). —
            //    Только если связь включена.
            "statistika" -> {
                // With the link off, the method returns null and reads no history.
                if (!Nastroyki.svyazDela(ctx)) null
                else {
                    val tok = Binder.clearCallingIdentity()
                    try {
                        // For example, arg "100" gives 60, "0" gives 1, and a null or non-numeric
                        // arg gives 7.
                        val srok = (arg?.toIntOrNull() ?: 7).coerceIn(1, 60)
                        val istoriya = Nastroyki.istoriyaPolnaya(ctx, srok)
                    Bundle().apply {
                        // The four arrays are parallel and keep the order of istoriya, so index i
                        // in each array describes the same day.
                        putStringArray("den", istoriya.map { it.den }.toTypedArray())
                        putIntArray("popytok", istoriya.map { it.popytok }.toIntArray())
                        putIntArray("ustoyal", istoriya.map { it.ustoyal }.toIntArray())
                        putIntArray("minut", istoriya.map { it.minut }.toIntArray())
                    }
                    } finally { Binder.restoreCallingIdentity(tok) }
                }
            }

            else -> null
        }
    }

    // Запросы к данным через URI не поддерживаются.
    override fun getType(uri: Uri) = null
    /**
     * URI writes change nothing: insert returns null, and update and delete report 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
