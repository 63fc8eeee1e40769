// Stand-in for the bridge provider of the sibling app «Дела» (authority ru.valrevia.dela.most),
// another program that can't be had here. It keeps «Дела»'s own state in memory (tasks, who asked
// for them, participants, focus hour, mode, minutes a close one allowed, habits) and answers the
// bridge calls that Oazis makes from that state. A run registers it as the provider of the package
// ru.valrevia.dela and fills the state as «Дела»'s users would.
package ru.valrevia.dela

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import java.time.LocalDate

class DelaMost : ContentProvider() {

    /** Дело на сегодня; ot — кто его поставил (пусто — своё). */
    data class Delo(val id: Long, val tekst: String, val ot: String = "", var sdelano: Boolean = false)

    /** Привычка «Дел» с датами отметок. */
    data class Privychka(val nazvanie: String, val raz: Int, val otmetki: List<LocalDate>)

    companion object {
        var vkl = true
        val dela = mutableListOf<Delo>()
        val uchastniki = linkedMapOf<String, String>()   // id -> имя
        val privychki = mutableListOf<Privychka>()
        var fokusDo = 0L
        var fokusTekst = ""
        var rezhim = ""
        var razresheno = 0
        var razreshil = ""
        var zhdemKogo = ""
        val prosby = mutableListOf<Pair<String, Int>>()  // кому, сколько минут

        /** Близкий ответил на просьбу в своих «Делах»: разрешил столько минут. */
        fun otvetit(minut: Int) {
            razresheno = minut
            razreshil = zhdemKogo
            zhdemKogo = ""
        }

        fun sbros() {
            vkl = true; dela.clear(); uchastniki.clear(); privychki.clear(); prosby.clear()
            fokusDo = 0L; fokusTekst = ""; rezhim = ""; razresheno = 0; razreshil = ""; zhdemKogo = ""
        }
    }

    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (!vkl && method != "status") return Bundle().apply { putBoolean("vyklyucheno", true) }
        return when (method) {
            "status" -> Bundle().apply { putBoolean("vkl", vkl); putInt("versiya", 2) }
            "sostoyanie" -> sostoyanie()
            "sdelano" -> Bundle().apply {
                val delo = dela.find { it.id == arg?.toLongOrNull() && !it.sdelano }
                delo?.sdelano = true
                putBoolean("ok", delo != null)
            }
            "poprosit" -> {
                val komu = extras?.getString("komu").orEmpty()
                val imya = uchastniki[komu] ?: return Bundle().apply { putString("tekst", "Такого участника нет в «Делах».") }
                val minut = arg?.toIntOrNull() ?: 0
                prosby += komu to minut
                zhdemKogo = imya
                Bundle().apply { putString("tekst", "Просьба ушла: $imya, $minut мин. Ответ придёт сюда.") }
            }
            "zabrat" -> Bundle().apply {
                putInt("minut", razresheno)
                putString("kto", razreshil)
                razresheno = 0
                razreshil = ""
            }
            "privychki_pereezd" -> Bundle().apply {
                putStringArray("nazvanie", privychki.map { it.nazvanie }.toTypedArray())
                putIntArray("raz", privychki.map { it.raz }.toIntArray())
                putStringArray("otmetki", privychki.map { it.otmetki.joinToString(",") }.toTypedArray())
            }
            else -> null
        }
    }

    private fun sostoyanie() = Bundle().apply {
        val svoi = dela.filter { it.ot.isEmpty() }
        val otDrugih = dela.filter { it.ot.isNotEmpty() && !it.sdelano }
        val sleduyushchee = svoi.firstOrNull { !it.sdelano }
        putString("imya_pomoshchnika", "Дела")
        putLong("delo_id", sleduyushchee?.id ?: 0L)
        putString("delo_tekst", sleduyushchee?.tekst.orEmpty())
        putInt("sdelano_segodnya", dela.count { it.sdelano })
        putInt("vsego_segodnya", dela.size)
        putLong("fokus_do", fokusDo)
        putString("fokus_tekst", fokusTekst)
        putInt("ot_drugih", otDrugih.size)
        putLong("ot_drugih_id", otDrugih.firstOrNull()?.id ?: 0L)
        putString("ot_drugih_tekst", otDrugih.firstOrNull()?.tekst.orEmpty())
        putString("ot_drugih_kto", otDrugih.firstOrNull()?.ot.orEmpty())
        putStringArray("uchastniki_id", uchastniki.keys.toTypedArray())
        putStringArray("uchastniki_imya", uchastniki.values.toTypedArray())
        putBoolean("zhdem_otveta", zhdemKogo.isNotEmpty())
        putString("zhdem_kogo", zhdemKogo)
        putInt("razresheno_minut", razresheno)
        putString("rezhim", rezhim)
    }

    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
}
