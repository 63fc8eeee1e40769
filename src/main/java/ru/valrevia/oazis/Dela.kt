package ru.valrevia.oazis

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * Мост к приложению «Дела» через их ContentProvider.
 *
 * Здесь решается, стоит ли закрыть ленту прямо сейчас (причины в prichina()),
 * по состоянию, которое отдают «Дела».
 */
object Dela {

    /** Состояние дел, каким его отдают «Дела». */
    data class Sostoyanie(
        val imyaPomoshchnika: String,
        val deloId: Long,
        val deloTekst: String,
        val sdelanoSegodnya: Int,
        val vsegoSegodnya: Int,
        val fokusDo: Long,              // epoch-мс, до какого момента идёт фокус; 0 — свободно
        val fokusTekst: String,
        val otDrugih: Int,              // сколько просят СНАЧАЛА
        val otDrugihId: Long,
        val otDrugihTekst: String,
        val otDrugihKto: String,
        val uchastnikiId: List<String>,
        val uchastnikiImya: List<String>,
        val zhdemOtveta: Boolean,       // ждём ли ответа
        val zhdemKogo: String,          // от кого ждём
        val razreshenoMinut: Int,
        /** Режим, включённый в «Делах»; пусто — режима нет. */
        val rezhim: String = "",
    )

    // Не стучимся к Делам при каждом обращении: освежаем не чаще раза в SVEZHEST_MS.
    private const val SVEZHEST_MS = 20_000L

    @Volatile private var poslednee: Sostoyanie? = null
    @Volatile private var kogda = 0L
    @Volatile private var idet = false

    private val URI = Uri.parse("content://ru.valrevia.dela.most")

    fun vyzov(c: Context, metod: String, arg: String? = null, extras: Bundle? = null): Bundle? {
        return try {
            // если у стоящих Дел не наша подпись — молчим
            if (!Podpis.delaNastoyashchie(c)) return null
            // все методы, кроме «status», работают лишь со включённой «Связью с Делами»
            if (metod != "status" && !Nastroyki.svyazDela(c)) return null
            // contentResolver.call throws when the provider is absent; the catch turns that into
            // null.
            val b = c.contentResolver.call(URI, metod, arg, extras)
            // Дела сами сообщили, что мост у них выключен
            if (b?.getBoolean("vyklyucheno") == true) null else b
        } catch (e: Exception) {
            null     // Дел нет на телефоне или мост недоступен
        }
    }

    /**
     * Включено ли в Делах — null, если через мост узнать нельзя
     * (Дела не стоят, подпись не наша, или ответа нет).
     */
    fun vklVDelah(c: Context): Boolean? =
        vyzov(c, "status")?.takeIf { it.containsKey("vkl") }?.getBoolean("vkl")

    /** Стоят ли на телефоне Дела с нашей подписью. */
    fun ustanovleny(c: Context): Boolean = Podpis.delaNastoyashchie(c)

    /** Спросить. null — значит Дел рядом нет; уборка идёт без них. */
    fun sostoyanie(c: Context): Sostoyanie? {
        val b = vyzov(c, "sostoyanie") ?: return null
        return Sostoyanie(
            imyaPomoshchnika = b.getString("imya_pomoshchnika") ?: "помощнику",
            deloId = b.getLong("delo_id"),
            deloTekst = b.getString("delo_tekst").orEmpty(),
            sdelanoSegodnya = b.getInt("sdelano_segodnya"),
            vsegoSegodnya = b.getInt("vsego_segodnya"),
            fokusDo = b.getLong("fokus_do"),
            fokusTekst = b.getString("fokus_tekst").orEmpty(),
            otDrugih = b.getInt("ot_drugih"),
            otDrugihId = b.getLong("ot_drugih_id"),
            otDrugihTekst = b.getString("ot_drugih_tekst").orEmpty(),
            otDrugihKto = b.getString("ot_drugih_kto").orEmpty(),
            uchastnikiId = b.getStringArray("uchastniki_id")?.toList().orEmpty(),
            uchastnikiImya = b.getStringArray("uchastniki_imya")?.toList().orEmpty(),
            zhdemOtveta = b.getBoolean("zhdem_otveta"),
            zhdemKogo = b.getString("zhdem_kogo").orEmpty(),
            razreshenoMinut = b.getInt("razresheno_minut"),
            rezhim = b.getString("rezhim").orEmpty(),
        ).also { poslednee = it; kogda = System.currentTimeMillis() }
    }

    /**
     * Последнее известное состояние. Если оно старше SVEZHEST_MS, освежается
     * в фоне, на своём потоке; сам вызов сразу возвращает то, что уже есть (может быть null).
     */
    fun kesh(c: Context): Sostoyanie? {
        // kogda starts at 0, so the first call always starts a refresh and returns null until it
        // finishes. After that, a refresh runs at most once per SVEZHEST_MS, and idet keeps a
        // second thread from starting while one is running.
        if (System.currentTimeMillis() - kogda > SVEZHEST_MS && !idet) {
            idet = true
            // поток может жить дольше переданного контекста — берём ApplicationContext
            val ctx = c.applicationContext
            Thread {
                try {
                    // если Дела пропали, сбрасываем и кеш
                    if (sostoyanie(ctx) == null) { poslednee = null; kogda = System.currentTimeMillis() }
                } finally { idet = false }
            }.start()
        }
        // This may be the value from before the refresh just started.
        return poslednee
    }

    /** Отметить дело сделанным. */
    fun sdelano(c: Context, id: Long): Boolean =
        vyzov(c, "sdelano", id.toString())?.getBoolean("ok") == true

    /** Попросить минуты у участника; «Дела» возвращают текст ответа. */
    fun poprosit(c: Context, komuId: String, minut: Int): String {
        val extras = Bundle().apply { putString("komu", komuId) }
        return vyzov(c, "poprosit", minut.toString(), extras)?.getString("tekst")
            ?: "«Дела» не ответили."
    }

    /**
     * Забрать разрешённые минуты: (минуты, кто отпустил);
     * если «Дела» недоступны — (0,"").
     */
    fun zabrat(c: Context): Pair<Int, String> {
        val b = vyzov(c, "zabrat") ?: return 0 to ""
        return b.getInt("minut") to (b.getString("kto") ?: "")
    }

    /**
     * Открыть «Дела» с флагом голоса.
     * false, если «Дела» не стоят или у них нет launch intent.
     */
    fun skazat(c: Context): Boolean {
        val vhod = c.packageManager.getLaunchIntentForPackage("ru.valrevia.dela") ?: return false
        // NEW_TASK is needed because c need not be an Activity.
        c.startActivity(vhod.putExtra("golos", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }

    /** Время в формате «Ч:ММ» по местному поясу. */
    private fun chasy(ms: Long): String {
        val t = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalTime()
        // For instance, 9:05 gives "9:05", with no leading zero on the hour.
        return "%d:%02d".format(t.hour, t.minute)
    }

    /**
     * Одна причина, по которой лента сейчас закрыта; null — лента свободна.
     *
     * @param seychas — текущее время, параметром с дефолтом.
     */
    fun prichina(c: Context, s: Sostoyanie?, seychas: LocalDateTime = LocalDateTime.now()): Prichina? {
        if (s == null) return null
        // The "vykl" mode switches off every reason, whatever Dela reports.
        if (Nastroyki.rezhim(c) == "vykl") return null
        // fokusDo is epoch milliseconds, so seychas is converted in the same system zone before
        // comparing. fokusDo = 0 is never later than mig, so "free" never blocks.
        val mig = seychas.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

        // проверки идут по порядку, срабатывает первая
        if (s.rezhim.isNotBlank())
            return Prichina("rezhim", "${s.rezhim}: режим в «Делах» — ленты закрыты, пока он включён")
        if (s.fokusDo > mig)
            return Prichina("fokus", "🎯 Час фокуса до ${chasy(s.fokusDo)}" + if (s.fokusTekst.isNotBlank()) ": «${s.fokusTekst}»" else "")
        if (Nastroyki.snachalaDela(c) && s.otDrugih > 0)
            // With otDrugih = 3 the text ends with " (и ещё 2)"; with 1 there is no suffix.
            return Prichina("snachala", (if (s.otDrugihKto.isNotBlank()) "${s.otDrugihKto} просит сначала" else "Сначала дело") + ": «${s.otDrugihTekst}»" + if (s.otDrugih > 1) " (и ещё ${s.otDrugih - 1})" else "")
        // The hour must be strictly below utroDo: with utroDo = 10, the morning rule holds until
        // 9:59. A day with no tasks (vsegoSegodnya = 0) is never blocked.
        if (Nastroyki.utroBezLenty(c) && seychas.hour < Nastroyki.utroDo(c) && s.vsegoSegodnya > 0 && s.sdelanoSegodnya == 0)
            return Prichina("utro", "☀️ Утро без ленты: сначала одно дело (до ${Nastroyki.utroDo(c)}:00)")
        return null
    }

    /** Сколько наградных минут осталось на сегодня; 0 — награды нет или замок строгий. */
    fun nagradaOstalos(c: Context, s: Sostoyanie?): Int {
        val stavka = Nastroyki.nagradaZaDelo(c)
        val ne = s == null || stavka <= 0
            || (Zamok.est(c) && Nastroyki.zamokStrogo(c))
        if (ne) return 0
        // s is non-null here because ne covers s == null. Example: 3 done × stavka 10 = 30, capped
        // by nagradaMaks 25 to 25; with 30 already spent the result is clamped to 0.
        val zarabotano = (s!!.sdelanoSegodnya * stavka).coerceAtMost(Nastroyki.nagradaMaks(c))
        return (zarabotano - Nastroyki.nagradaPotracheno(c)).coerceAtLeast(0)
    }

    /** Причина закрытой ленты: вид и текст для показа. */
    data class Prichina(val vid: String, val tekst: String)
}
