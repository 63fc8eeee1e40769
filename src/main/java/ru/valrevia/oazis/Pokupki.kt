package ru.valrevia.oazis

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle

/**
 * Пауза уведомлений магазинов: тумблер «разрешено» и момент, до которого пауза действует.
 * Состояние хранится в SharedPreferences «oazis_pokupki».
 */
object Pokupki {

    private fun prefs(c: Context) = c.getSharedPreferences("oazis_pokupki", Context.MODE_PRIVATE)

    /** Разрешена ли пауза вообще (тумблер). По умолчанию ВЫКЛ. */
    fun razresheno(c: Context): Boolean = prefs(c).getBoolean("razresheno", false)

    /** Если тумблер выключают — пауза сразу снимается. */
    fun setRazresheno(c: Context, v: Boolean) {
        prefs(c).edit().putBoolean("razresheno", v).apply()
        // Disabling always clears the moment, so a later re-enable does not revive an old pause.
        if (!v) snyat(c)
    }

    /** Момент (epoch ms), до которого действует пауза. Пауза «да» при now < doMs. */
    fun doMs(c: Context): Long = prefs(c).getLong("do", 0L)

    /** Действует ли пауза сейчас: разрешено И момент «до» ещё не прошёл. */
    fun aktivna(c: Context): Boolean = razresheno(c) && doMs(c) > System.currentTimeMillis()

    /** Снять паузу. */
    fun snyat(c: Context) {
        prefs(c).edit().putLong("do", 0L).apply()
    }

    /** Обработка метода «pauza_magazinov» и запроса состояния.
     *  • metod == "pauza_magazinov": если пауза разрешена — ставит момент из extras "do" (Long);
     *    возвращает {ok, razresheno, do}.
     *  • иначе — возвращает текущее состояние {razresheno, do}; "do" = 0, если пауза не активна. */
    fun most(c: Context, metod: String, extras: Bundle?): Bundle {
        if (metod == "pauza_magazinov") {
            val razresh = if (razresheno(c)) {
                // Missing extras or a negative value become 0. The cap is now + 3,456,000,000 ms
                // (40 × 86,400,000), computed in Long.
                val d = (extras?.getLong("do", 0L) ?: 0L).coerceIn(0, System.currentTimeMillis() + 40L*86_400_000L)
                prefs(c).edit().putLong("do", d).apply()   // clamp: до 40 дней вперёд; прошедшее = «сразу отпусти»
                true
            } else false
            return Bundle().apply {
                putBoolean("ok", razresh)
                putBoolean("razresheno", razresh)
                // Echoes the stored moment as written, even when it is 0 or already past.
                putLong("do", doMs(c))
            }
        }
        return Bundle().apply {
            putBoolean("razresheno", razresheno(c))
            // Reports 0 once the moment has passed or the switch is off, so callers need not
            // compare with the clock.
            putLong("do", if (aktivna(c)) doMs(c) else 0L)
        }
    }

    /** Пакеты магазинов, чьи уведомления глушит пауза. */
    val PAKETY = setOf(
        "ru.ozon.app.android", "com.wildberries.ru", "ru.beru.android", "ru.yandex.market",
        "com.alibaba.aliexpresshd", "ru.lamoda", "ru.megamarket.marketplace",
    )
}
