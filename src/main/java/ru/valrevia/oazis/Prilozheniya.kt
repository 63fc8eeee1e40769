package ru.valrevia.oazis

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo

// =======================================================================
//  СПИСОК ПРИЛОЖЕНИЙ В ТЕЛЕФОНЕ.
//
//  Берётся из выдачи системы: всё, что видно в лаунчере.
//  Сюда НЕ попадают пакеты из NIKOGDA — их нет смысла закрывать.
// =======================================================================

object Prilozheniya {

    // Круг развлечений-сплошняков. Сравнивается с началом имени приложения.
    private val SAMI = listOf(
        "rutube", "vk видео", "vk клипы", "vk video", "vk clips", "likee",
        "yappy", "tiktok", "дзен", "зен", "кинопоиск", "ivi", "okko", "wink",
        "pinterest", "instagram", "snapchat"
    )


    // Вторая волна предвыбора: отмечается один раз, под своим флагом.
    private val SAMI_2 = listOf(
        "newpipe", "kate", "libretube", "freetube", "grayjay"
    )

    // Приложения, которые Оазис никогда не трогает: сравнивается
    // начало имени пакета.
    private val NIKOGDA = listOf(
        "ru.valrevia.", "com.android.",
        "com.huawei.contacts", "com.huawei.android.launcher",
        "com.google.android.dialer", "com.google.android.apps.messaging",
        "com.android.settings"
    )

    fun spisok(c: Context): List<Pril> {
        val pm = c.packageManager
        val entry = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // One app can have several launcher activities, so packages are deduplicated by name.
        // Games sort first, then labels alphabetically ignoring case.
        return pm.queryIntentActivities(entry, 0).map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
            .filter { a -> NIKOGDA.none { a.packageName.startsWith(it) } }
            .map { a -> Pril(a.packageName, pm.getApplicationLabel(a).toString(),
                a.category == ApplicationInfo.CATEGORY_GAME) }
            .sortedWith(compareBy({ !it.igra }, { it.imya.lowercase() }))
    }

    // Можно ли закрывать пакет: нельзя, если он из NIKOGDA.
    fun mozhno(paket: String): Boolean = NIKOGDA.none { paket.startsWith(it) }

    // Понятное имя пакета от самого телефона. Не вышло — остаётся пакет.
    fun imya(c: Context, paket: String): String = try {
        // An uninstalled package throws here, and the catch below returns the package name
        // instead.
        c.packageManager.getApplicationLabel(c.packageManager.getApplicationInfo(paket, 0)).toString()
    } catch (_: Exception) { paket }

    // ПРЕДВЫБОР — ровно один раз. Только отметка; ничего не
    // блокирует само.
    fun predvybor(c: Context) {
        // This flag is checked before the early return below, so the second wave runs once even
        // where the first preselection was already done.
        if (!Nastroyki.predvybor2(c)) {
            // Appends to the saved list, so earlier choices are kept.
            Nastroyki.setCelye(c, Nastroyki.celye(c) + spisok(c).filter { a ->
                SAMI_2.any { a.imya.lowercase().startsWith(it) }
            }.map { it.paket })
            Nastroyki.setPredvybor2(c)
        }
        if (Nastroyki.predvyborSdelan(c)) return
        // Labels are lowercased and matched by prefix. Games are included by system category
        // whatever their name.
        val paketiSAMI = spisok(c).filter { a ->
            a.igra || SAMI.any { a.imya.lowercase().startsWith(it) }
        }.map { it.paket }.toSet()
        Nastroyki.setCelye(c, Nastroyki.celye(c) + paketiSAMI)
        // Set only after saving, so a failure before this point repeats the preselection next
        // time.
        Nastroyki.setPredvyborSdelan(c)
    }
}
