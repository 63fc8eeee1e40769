package ru.valrevia.oazis

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import org.json.JSONObject

/**
 * Отправка записей разведки на сервер: только то, что ещё не ушло.
 */
object Otpravka {

    private val glavnyy = Handler(Looper.getMainLooper())

    /** В фоне отправляет новые строки файла разведки; vruchnuyu — сказать итог тостом. */
    fun seychas(c: Context, vruchnuyu: Boolean) {
        val ctx = c.applicationContext
        Thread { otpravit(ctx).let { if (vruchnuyu) glavnyy.post { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show() } } }.start()
    }

    /** Отправляет и возвращает итог словами. */
    @Synchronized
    fun otpravit(c: Context): String {
        val prefs = c.getSharedPreferences("oazis", Context.MODE_PRIVATE)
        val fayl = Storozh.faylRazvedki(c)
        // Сколько байт файла уже ушло; файл начали заново — считаем с начала.
        val ushlo = prefs.getLong("razvedka_ushlo", 0L).let { if (it > fayl.length()) 0L else it }
        val bayty = if (fayl.exists()) fayl.readBytes() else ByteArray(0)
        val novoe = String(bayty, ushlo.toInt(), bayty.size - ushlo.toInt(), Charsets.UTF_8)
        if (novoe.isBlank()) return "Разведка: отправлять нечего"
        return try {
            Svyaz.post(c, "razvedka", JSONObject().put("id", Svyaz.idUstanovki(c)).put("zapisi", novoe))
            prefs.edit().putLong("razvedka_ushlo", bayty.size.toLong()).apply()
            "Разведка отправлена: строк ${novoe.lines().count { it.isNotBlank() }}"
        } catch (e: Exception) {
            "Разведку не отправить: ${e.message ?: e.javaClass.simpleName}"
        }
    }
}
