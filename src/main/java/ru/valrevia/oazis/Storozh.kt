package ru.valrevia.oazis

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast
import java.io.File
import java.time.LocalDateTime

/**
 * Сторож — служба спецвозможностей. Смотрит, какой экран открыт, и закрывает ленты по правилам
 * [Lenty], приложения «целиком», магазины во время паузы покупок; считает минуты в лентах,
 * штрафует за смену времени и, пока включена разведка, записывает устройство экранов.
 */
class Storozh : AccessibilityService() {

    companion object {
        /** Работающий сторож или null. */
        @Volatile var ekzemplyar: Storozh? = null

        fun faylRazvedki(c: Context): File = File(c.filesDir, "razvedka.txt")

        /** Расхождение часов больше этого — время меняли вручную. */
        private const val SDVIG_MS = 2 * 60_000L
    }

    // Лента, открытая по разрешению: пакет и момент, с которого считается текущая минута.
    private var lentaPaket = ""
    private var lentaS = 0L
    private var poslednyayaZapis = ""
    private var otpravleno = 0L
    private var raznica = 0L

    private val chasy = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val novaya = System.currentTimeMillis() - SystemClock.elapsedRealtime()
            if (Math.abs(novaya - raznica) > SDVIG_MS) Nastroyki.vremyaMenyali(c)
            raznica = novaya
        }
    }

    override fun onCreate() {
        super.onCreate()
        ekzemplyar = this
        raznica = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        registerReceiver(chasy, IntentFilter(Intent.ACTION_TIME_CHANGED))
    }

    override fun onDestroy() {
        if (ekzemplyar == this) ekzemplyar = null
        runCatching { unregisterReceiver(chasy) }
        super.onDestroy()
    }

    override fun onInterrupt() {}

    override fun onAccessibilityEvent(e: AccessibilityEvent?) {
        val paket = e?.packageName?.toString() ?: return
        if (paket == packageName) return
        val koren = rootInActiveWindow
        if (Nastroyki.razvedka(this)) razvedka(paket, koren)
        // Страницы самого Оазиса в настройках Android (спецвозможности, «О приложении»).
        if (Zamok.zashchishchat(this) && paket == "com.android.settings" &&
            estTekst(koren, getString(R.string.app_name))) {
            performGlobalAction(GLOBAL_ACTION_BACK)
            return
        }
        if (!Prilozheniya.mozhno(paket)) return
        val seychas = System.currentTimeMillis()

        // Пауза покупок от «Денег» заработанными минутами не открывается.
        if (paket in Pokupki.PAKETY && Pokupki.aktivna(this)) {
            performGlobalAction(GLOBAL_ACTION_HOME)
            Toast.makeText(this, "🛍 Пауза покупок: магазины закрыты", Toast.LENGTH_LONG).show()
            return
        }
        if (paket in Nastroyki.celye(this)) {
            if (Nastroyki.seychasRazresheno(this) || seansIdet(paket, seychas)) schitat(paket)
            else tyaga(paket, true)
            return
        }
        val pravilo = Lenty.pravilo(paket, Nastroyki.zakrytye(this))
        if (pravilo == null || !Lenty.etoLenta(pravilo, koren)) {
            lentaPaket = ""
            return
        }
        if (Nastroyki.lentyZakryty(this) && !Nastroyki.seychasRazresheno(this)) {
            lentaPaket = ""
            // Правила с переходом (ВК) уводят в сообщения; остальные — на экран тяги.
            if (!Lenty.perejti(pravilo, koren)) tyaga(paket, pravilo.celikom)
        } else schitat(paket)
    }

    /** Лимит приложения: раз в first минут сеанс на second минут. */
    private fun seansIdet(paket: String, seychas: Long): Boolean {
        val (raz, dlit) = Nastroyki.limit(this, paket) ?: return false
        val konec = Nastroyki.seansKonec(this, paket)
        if (seychas < konec) return true
        // Следующий сеанс — через first минут от начала прошлого.
        if (seychas < konec + (raz - dlit) * 60_000L) return false
        Nastroyki.nachatSeans(this, paket, dlit)
        return true
    }

    /** Каждая полная минута открытой ленты — в счётчик (по монотонным часам). */
    private fun schitat(paket: String) {
        val seychas = SystemClock.elapsedRealtime()
        if (paket != lentaPaket) {
            lentaPaket = paket
            lentaS = seychas
        }
        while (seychas - lentaS >= 60_000L) {
            Nastroyki.plyusMinuta(this)
            lentaS += 60_000L
        }
    }

    private fun tyaga(paket: String, celikom: Boolean) {
        lentaPaket = ""
        startActivity(Intent(this, TyagaActivity::class.java)
            .putExtra("paket", paket).putExtra("celikom", celikom)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun estTekst(koren: AccessibilityNodeInfo?, tekst: String): Boolean {
        if (koren == null) return false
        if (koren.text?.toString() == tekst) return true
        return (0 until koren.childCount).any { estTekst(koren.getChild(it), tekst) }
    }

    /** Разведка: имена элементов экрана и подпись выбранной вкладки — без остального текста. */
    private fun razvedka(paket: String, koren: AccessibilityNodeInfo?) {
        val imena = sortedSetOf<String>()
        var vkladka = ""
        fun obkhod(uzel: AccessibilityNodeInfo?, glub: Int) {
            if (uzel == null || glub > 25) return
            uzel.viewIdResourceName?.substringAfter(":id/")?.let { imena += it }
            if (uzel.isSelected && vkladka.isEmpty())
                vkladka = (uzel.text ?: uzel.contentDescription)?.toString().orEmpty().take(25)
            for (i in 0 until uzel.childCount) obkhod(uzel.getChild(i), glub + 1)
        }
        obkhod(koren, 0)
        val zapis = "$paket: ${imena.joinToString(" ")}" + if (vkladka.isNotEmpty()) " [вкладка: $vkladka]" else ""
        if (imena.isNotEmpty() && zapis != poslednyayaZapis) {
            poslednyayaZapis = zapis
            faylRazvedki(this).appendText("${LocalDateTime.now().withNano(0)} $zapis\n")
        }
        val seychas = SystemClock.elapsedRealtime()
        if (seychas - otpravleno >= 2 * 60_000L) {
            otpravleno = seychas
            Otpravka.seychas(this, false)
        }
    }
}
