/*
 * Keeps every setting, counter and deadline of the app in one private SharedPreferences file. Each
 * getter falls back to a default when its key is absent, and each setter writes through apply.
 * Grants and the clock-change penalty are measured on elapsedRealtime, while per-package sessions
 * use currentTimeMillis. The daily counters for attempts, minutes and times held out share the
 * date key stat_den: every increment first calls zakrytDen to move the previous day into a history
 * string capped at 60 entries, then rewrites all three counters together. lentyZakryty joins the
 * penalty, the chosen mode and Dela.prichina into one answer.
 */
package ru.valrevia.oazis

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.time.LocalDate
import java.time.LocalTime

/**
 * Все настройки и счётчики — в одном файле SharedPreferences.
 * Дефолт — всё закрыто: без выбора закрыты все правила из [Lenty.PRAVILA].
 */
object Nastroyki {

    /**
     * Renaming this file makes every getter below return its default, because stored values stay
     * under the old name.
     */
    private const val IMYA = "oazis"

    /**
     * getSharedPreferences hands back one cached instance per name within a process, so fetching
     * it on each access is cheap, and every method sees the others' writes at once, before apply
     * reaches disk.
     */
    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(IMYA, Context.MODE_PRIVATE)

    fun zachem(c: Context): String =
        prefs(c).getString("zachem", "") ?: ""

    fun setZachem(c: Context, t: String) {
        // The text is trimmed before saving, so "  x " reads back as "x".
        prefs(c).edit().putString("zachem", t.trim()).apply()
    }

    /** Тон общения, по умолчанию «drug». */
    fun ton(c: Context): String =
        prefs(c).getString("ton", "drug") ?: "drug"

    fun setTon(c: Context, t: String) {
        prefs(c).edit().putString("ton", t).apply()
    }

    fun zamokSol(c: Context): String = prefs(c).getString("zamok_sol", "") ?: ""

    fun zamokOtpechatok(c: Context): String =
        prefs(c).getString("zamok_otp", "") ?: ""

    fun zamokSol2(c: Context): String =
        prefs(c).getString("zamok_sol2", "") ?: ""

    fun zamokKod(c: Context): String = prefs(c).getString("zamok_kod", "") ?: ""
    fun zamokKhranitel(c: Context): String =
        prefs(c).getString("zamok_khr", "") ?: ""

    fun zamokStrogo(c: Context): Boolean = prefs(c).getBoolean("zamok_strogo", false)

    /**
     * All six lock values go into one editor commit, so a reader never sees a new sol next to an
     * old otp. None of them has a setter of its own.
     */
    fun setZamok(c: Context, sol: String, otp: String, sol2: String,
                 kod: String, khr: String, strogo: Boolean) {
        prefs(c).edit()
            .putString("zamok_sol", sol)
            .putString("zamok_otp", otp)
            .putString("zamok_sol2", sol2)
            .putString("zamok_kod", kod)
            .putString("zamok_khr", khr)
            .putBoolean("zamok_strogo", strogo)
            .apply()
    }

    /** Ответы анкеты по ключу вопроса. */
    fun otvet(c: Context, k: String): String =
        prefs(c).getString("otvet_$k", "") ?: ""

    /**
     * The key gets the prefix otvet_, so k = "q1" is stored as otvet_q1. The answer is trimmed the
     * same way zachem is.
     */
    fun setOtvet(c: Context, k: String, z: String) {
        prefs(c).edit().putString("otvet_$k", z.trim()).apply()
    }

    /** Вторая анкета пройдена. */
    fun anketa2(c: Context): Boolean = prefs(c).getBoolean("anketa2", false)

    /**
     * This is a one-way flag: nothing here sets it back to false.
     */
    fun setAnketa2(c: Context) {
        prefs(c).edit().putBoolean("anketa2", true).apply()
    }

    /** Анкета уже пройдена. */
    fun anketaProydena(c: Context): Boolean = prefs(c).getBoolean("anketa", false)

    fun setAnketaProydena(c: Context) {
        prefs(c).edit().putBoolean("anketa", true).apply()
    }

    /**
     * While the key is absent, every klyuch from Lenty.PRAVILA counts as closed. Once setZakrytye
     * has run, the stored set wins, even when it is empty. Per the Android contract, the returned
     * set must not be mutated: build a new set and pass that in.
     */
    fun zakrytye(c: Context): Set<String> =
        prefs(c).getStringSet("zakrytye", Lenty.PRAVILA.map { it.klyuch }.toSet())
            ?: emptySet()

    /**
     * Storing an empty set means nothing is closed, which is not the same as the key being absent.
     */
    fun setZakrytye(c: Context, s: Set<String>) {
        prefs(c).edit().putStringSet("zakrytye", s).apply()
    }

    fun celye(c: Context): Set<String> =
        prefs(c).getStringSet("celye", emptySet()) ?: emptySet()

    fun setCelye(c: Context, s: Set<String>) {
        prefs(c).edit().putStringSet("celye", s).apply()
    }

    /** Предвыбор уже сделан. */
    fun predvyborSdelan(c: Context): Boolean =
        prefs(c).getBoolean("celye_predvybor", false)

    /**
     * This is a one-way flag, like setPredvybor2 below.
     */
    fun setPredvyborSdelan(c: Context) {
        prefs(c).edit()
            .putBoolean("celye_predvybor", true).apply()
    }

    fun predvybor2(c: Context): Boolean =
        prefs(c).getBoolean("celye_predvybor2", false)
    fun setPredvybor2(c: Context) {
        prefs(c).edit()
            .putBoolean("celye_predvybor2", true).apply()
    }

    /** Режим, в котором защита стоит: всегда, рабочие часы, ночь, или только по свободе. */
    fun rezhim(c: Context): String =
        prefs(c).getString("rezhim", "vsegda") ?: "vsegda"

    /**
     * zakrytoRezhimom recognises only rabota, son, svoboda and vsegda. Any other string means the
     * mode never closes anything.
     */
    fun setRezhim(c: Context, r: String) {
        prefs(c).edit().putString("rezhim", r).apply()
    }

    /** Закрыты ли сейчас ленты — из-за штрафа за смену времени, режима или дел. */
    fun lentyZakryty(c: Context, seychas: LocalTime = LocalTime.now()): Boolean =
        shtrafZaVremya(c) ||
        zakrytoRezhimom(c, seychas) ||
        Dela.prichina(c, Dela.kesh(c)) != null

    /** Закрыто ли по выбранному режиму. */
    fun zakrytoRezhimom(c: Context, seychas: LocalTime = LocalTime.now()): Boolean =
        when (rezhim(c)) {
            "rabota" -> seychas.hour in 9 until 18
            "son" -> seychas.hour >= 23 || seychas.hour < 7
            "svoboda" -> minutSegodnya(c) >= 30   // тридцать минут за день — и закрыто
            "vsegda" -> true
            else -> false
        }

    /**
     * elapsedRealtime counts milliseconds since boot, sleep included, and is unaffected by
     * changing the wall clock. It starts again from zero after a reboot.
     */
    private fun mono(): Long = SystemClock.elapsedRealtime()

    /**
     * The deadline is the boot-clock time plus the minutes granted, so minut = 15 stores mono() +
     * 900,000. Int times Long is computed as Long, so large minute counts do not overflow. The
     * minute count is saved as well, for the upper-bound check.
     */
    fun razreshit(c: Context, minut: Int) {
        prefs(c).edit()
            .putLong("razresheno_mono", mono() + minut * 60_000L)
            .putInt("razresheno_minut", minut)
            .apply()
    }

    /** Разрешение считается по монотонным часам и не длиннее выданного срока. */
    fun seychasRazresheno(c: Context): Boolean {
        // Example: a 15-minute grant with 5 minutes used gives 600,000. That is above 0 and not
        // above 900,000, so the grant holds.
        val ostalos = prefs(c).getLong("razresheno_mono", 0L) - mono()
        // A remaining time longer than the grant itself (possible once the boot counter has
        // restarted lower) counts as not allowed.
        return ostalos > 0L && ostalos <= prefs(c).getInt("razresheno_minut", 0) * 60_000L
    }

    fun oknoVkl(c: Context): Boolean = prefs(c).getBoolean("okno_vkl", false)
    fun oknoNachalo(c: Context): Int = prefs(c).getInt("okno_nach", 420)  // 07:00
    fun oknoDlit(c: Context): Int = prefs(c).getInt("okno_dlit", 60)      // 60 минут

    /**
     * nach is minutes after midnight, judging by the 420 default. Nothing in this object reads the
     * window back for any decision.
     */
    fun setOkno(c: Context, vkl: Boolean, nach: Int, dlit: Int) {
        prefs(c).edit()
            .putBoolean("okno_vkl", vkl)
            .putInt("okno_nach", nach)
            .putInt("okno_dlit", dlit)
            .apply()
    }

    /**
     * This returns the remaining milliseconds, or 0 when no grant holds. mono() is read again
     * here, so the value can be a few ms lower than the one checked in seychasRazresheno.
     */
    fun ostalosRazresheno(c: Context): Long =
        if (seychasRazresheno(c))
            prefs(c).getLong("razresheno_mono", 0L) - mono()
        else 0

    /** Интервал и длина сеанса в минутах, на пакет; null — лимита нет. */
    fun limit(c: Context, paket: String): Pair<Int, Int>? =
        prefs(c).getString("limit_$paket", null)
            ?.split("|")?.takeIf { it.size == 2 }
            ?.let { it[0].toInt() to it[1].toInt() }

    /**
     * A limit is stored only when both numbers are given. If either is null, the package's entry
     * is removed, and limit then returns null.
     */
    fun setLimit(c: Context, paket: String, intervalMin: Int?, seansMin: Int?) {
        if (intervalMin == null || seansMin == null) {
            prefs(c).edit().remove("limit_$paket").apply()
        } else {
            // intervalMin = 60 and seansMin = 15 give "60|15", which limit parses back into the
            // pair 60 to 15.
            prefs(c).edit().putString("limit_$paket", "$intervalMin|$seansMin").apply()
        }
    }

    /** Когда кончается сеанс (currentTimeMillis). */
    fun seansKonec(c: Context, paket: String): Long =
        prefs(c).getLong("seans_$paket", 0L)

    /**
     * The end of the session is on the wall clock: minut = 20 stores now + 1,200,000. seansKonec
     * returns 0 if no session was ever started.
     */
    fun nachatSeans(c: Context, paket: String, minut: Int) {
        prefs(c).edit().putLong("seans_$paket", System.currentTimeMillis() + minut * 60_000L).apply()
    }

    // Платные сбросы — список отметок через «;».
    fun platnyeSbrosy(c: Context): List<String> =
        (prefs(c).getString("platnye_sbrosy", "") ?: "")
            .split(";").filter { it.isNotBlank() }

    /**
     * New marks are appended without deduplication or a cap. A kogda that contains ";" splits into
     * separate entries on read.
     */
    fun dobavitPlatnyySbros(c: Context, kogda: String) {
        val svezhie = (platnyeSbrosy(c) + kogda).joinToString(";")
        prefs(c).edit().putString("platnye_sbrosy", svezhie).apply()
    }

    /** 12 часов штрафа вперёд за смену системного времени. */
    fun vremyaMenyali(c: Context) {
        // The penalty runs 43,200,000 ms ahead on the boot clock. Calling this again restarts the
        // full 12 hours rather than adding to what is left.
        prefs(c).edit()
            .putLong("shtraf_mono", mono() + 12L * 3_600_000L)
            .apply()
    }

    /**
     * Only remaining times from 1 to 43,200,000 ms count as a penalty. A value above that range
     * also reads as no penalty.
     */
    fun shtrafZaVremya(c: Context): Boolean {
        val ostalos = prefs(c).getLong("shtraf_mono", 0L) - mono()
        // Граница строгая: ровно 0 — штрафа нет.
        return ostalos in 1..(12L * 3_600_000L)
    }

    /** Подсчёт «сегодня»: ключ — календарная дата, счётчик сбрасывается на новую. */
    private fun segodnya(): String = LocalDate.now().toString()

    /**
     * Once stat_den names another day, this returns 0 but leaves the stored count in place, so
     * zakrytDen can still move it into history. segodnya is ISO yyyy-MM-dd in the device's default
     * zone.
     */
    fun popytokSegodnya(c: Context): Int {
        if (prefs(c).getString("stat_den", "") != segodnya()) return 0
        return prefs(c).getInt("stat_popytok", 0)
    }

    /** Закрыть прошлый день в историю (хранится не больше 60 дней). */
    private fun zakrytDen(c: Context) {
        // The method returns early when no day has been recorded yet or the recorded day is still
        // today, so calling it repeatedly is harmless.
        val staryDen = prefs(c).getString("stat_den", "") ?: ""
        if (staryDen.isEmpty() || staryDen == segodnya()) return
        // A record looks like "2020-01-01|3|45|2", that is, day|attempts|minutes|held out.
        val zapis = "$staryDen|${prefs(c).getInt("stat_popytok", 0)}|" +
            "${prefs(c).getInt("stat_minut", 0)}|${prefs(c).getInt("stat_ustoyal", 0)}"
        // Only the newest 60 records are kept: with 60 stored, adding one drops the oldest.
        val istoriya = (istoriyaStroki(c) + zapis).takeLast(60)
        // The counters are zeroed and stat_den is moved to today in the same commit. A second call
        // therefore returns early.
        prefs(c).edit()
            .putString("istoriya", istoriya.joinToString(";"))
            .putString("stat_den", segodnya())
            .putInt("stat_popytok", 0)
            .putInt("stat_minut", 0)
            .putInt("stat_ustoyal", 0)
            .apply()
    }

    private fun istoriyaStroki(c: Context): List<String> =
        (prefs(c).getString("istoriya", "") ?: "").split(";").filter { it.isNotBlank() }

    /** История последних N дней: день, попыток, минут. Сегодняшний день — из текущих счётчиков. */
    fun istoriya(c: Context, dney: Int): List<Triple<String, Int, Int>> {
        // istoriyaPolnaya calls zakrytDen again. That second call is a no-op, because this one
        // already set stat_den to today.
        zakrytDen(c)
        return istoriyaPolnaya(c, dney).map { Triple(it.den, it.popytok, it.minut) }
    }

    /** Полная история с «держался». Свежий день — синтезирован из текущего состояния. */
    fun istoriyaPolnaya(c: Context, dney: Int): List<Den> {
        zakrytDen(c)
        // Records with fewer than three fields are dropped. A record with only three fields gets
        // ustoyal 0.
        val zakrytye = istoriyaStroki(c).mapNotNull { stroka ->
            val p = stroka.split("|")
            // A field that is not a number makes toInt throw, and the catch skips that one record.
            if (p.size < 3) null else try {
                Den(p[0], p[1].toInt(), p[2].toInt(), p.getOrNull(3)?.toInt() ?: 0)
            } catch (e: Exception) {
                null
            }
        }
        // Today is always appended after the closed days, so dney = 7 yields the last six closed
        // days plus today. takeLast throws on a negative dney.
        return (zakrytye + Den(segodnya(), popytokSegodnya(c), minutSegodnya(c), ustoyalSegodnya(c)))
            .takeLast(dney)
    }

    /** Один день истории: попытки, минуты, сколько раз удержался. */
    data class Den(val den: String, val popytok: Int, val minut: Int, val ustoyal: Int)

    /** Сколько раз сегодня удержался. */
    fun ustoyalSegodnya(c: Context): Int {
        /**
         * As with popytokSegodnya, a stale stat_den yields 0 without touching the stored value.
         */
        if (prefs(c).getString("stat_den", "") != segodnya()) return 0
        return prefs(c).getInt("stat_ustoyal", 0)
    }

    fun plyusUstoyal(c: Context) {
        // The previous day has to be archived first; otherwise the writes below would overwrite
        // its counters before they were saved.
        zakrytDen(c)
        // All three counters are rewritten together with stat_den, so the two that were not
        // incremented carry today's values over unchanged.
        prefs(c).edit()
            .putString("stat_den", segodnya())
            .putInt("stat_ustoyal", ustoyalSegodnya(c) + 1)
            .putInt("stat_popytok", popytokSegodnya(c))
            .putInt("stat_minut", minutSegodnya(c))
            .apply()
    }

    /** Показывать ли статистику раз в неделю. По умолчанию — да. */
    fun statistikaRazVNedelyu(c: Context): Boolean =
        prefs(c).getBoolean("stat_nedelya", true)

    fun setStatistikaRazVNedelyu(c: Context, v: Boolean) {
        prefs(c).edit().putBoolean("stat_nedelya", v).apply()
    }

    /** Момент первого запуска: запоминается при первом вызове. */
    fun pervyyZapusk(c: Context): Long {
        // 0 means the launch time has not been recorded yet. The first call stores the current
        // wall-clock time, and later calls return that same value.
        val zapisan = prefs(c).getLong("pervyy_zapusk", 0L)
        if (zapisan != 0L) return zapisan
        val teper = System.currentTimeMillis()
        prefs(c).edit().putLong("pervyy_zapusk", teper).apply()
        return teper
    }

    /**
     * Same pattern as plyusUstoyal: archive the old day, then bump attempts and rewrite the other
     * two counters.
     */
    fun plyusPopytka(c: Context) {
        zakrytDen(c)
        val noviy = popytokSegodnya(c) + 1
        prefs(c).edit()
            .putString("stat_den", segodnya())
            .putInt("stat_popytok", noviy)
            .putInt("stat_minut", minutSegodnya(c))
            .putInt("stat_ustoyal", ustoyalSegodnya(c))
            .apply()
    }

    /** Сколько минут набралось сегодня. */
    fun minutSegodnya(c: Context): Int {
        if (prefs(c).getString("stat_den", "") != segodnya()) return 0
        return prefs(c).getInt("stat_minut", 0)
    }

    /**
     * The svoboda mode in zakrytoRezhimom closes once this count reaches 30 for the day.
     */
    fun plyusMinuta(c: Context) {
        zakrytDen(c)
        val noviy = minutSegodnya(c) + 1
        prefs(c).edit()
            .putString("stat_den", segodnya())
            .putInt("stat_minut", noviy)
            .putInt("stat_popytok", popytokSegodnya(c))
            .putInt("stat_ustoyal", ustoyalSegodnya(c))
            .apply()
    }

    /** Связь с делами. По умолчанию выключена. */
    fun svyazDela(c: Context): Boolean = prefs(c).getBoolean("svyaz_dela", false)

    fun setSvyazDela(c: Context, v: Boolean) {
        prefs(c).edit().putBoolean("svyaz_dela", v).apply()
    }

    /** Сколько минут награды даётся за одно дело. */
    fun nagradaZaDelo(c: Context): Int =
        prefs(c).getInt("nagrada_za_delo", 10)

    /** Потолок награды в минутах. */
    fun nagradaMaks(c: Context): Int = prefs(c).getInt("nagrada_maks", 60)

    /**
     * The values are stored unchecked; nothing here caps spending at nagradaMaks.
     */
    fun setNagrada(c: Context, zaDelo: Int, maks: Int) {
        prefs(c).edit().putInt("nagrada_za_delo", zaDelo).putInt("nagrada_maks", maks).apply()
    }

    /** Сколько уже потрачено минут-наград сегодня. */
    fun nagradaPotracheno(c: Context): Int {
        // The total resets with the date in nagrada_den, which is separate from stat_den.
        if (prefs(c).getString("nagrada_den", "") != segodnya()) return 0
        return prefs(c).getInt("nagrada_potr", 0)
    }

    /**
     * The first spend on a new day starts from 0, because the getter ignores the old date: 40
     * yesterday plus 10 today stores 10.
     */
    fun potratitNagradu(c: Context, minut: Int) {
        prefs(c).edit()
            .putString("nagrada_den", segodnya())
            .putInt("nagrada_potr", nagradaPotracheno(c) + minut)
            .apply()
    }

    /** Утро без ленты: до часа [utroDo]. */
    fun utroBezLenty(c: Context): Boolean = prefs(c).getBoolean("utro_bez_lenty", false)
    /**
     * The value is an hour of the day, 12 by default.
     */
    fun utroDo(c: Context): Int = prefs(c).getInt("utro_do", 12)

    fun setUtro(c: Context, vkl: Boolean, doChasa: Int) {
        prefs(c).edit().putBoolean("utro_bez_lenty", vkl).putInt("utro_do", doChasa).apply()
    }

    /** Начинать с дел. */
    fun snachalaDela(c: Context): Boolean =
        prefs(c).getBoolean("snachala_dela", false)

    fun setSnachalaDela(c: Context, v: Boolean) {
        prefs(c).edit().putBoolean("snachala_dela", v).apply()
    }

    /** Разведка. По умолчанию выключена. */
    fun razvedka(c: Context): Boolean = prefs(c).getBoolean("razvedka", false)
    fun setRazvedka(c: Context, v: Boolean) {
        prefs(c).edit().putBoolean("razvedka", v).apply()
    }
}
