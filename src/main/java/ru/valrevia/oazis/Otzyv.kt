package ru.valrevia.oazis

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import ru.rustore.sdk.review.RuStoreReviewManagerFactory
import ru.rustore.sdk.review.errors.RuStoreReviewExists

/**
 * Просьба об оценке в RuStore.
 *
 * Условия «момента»:
 *  — пользователь ещё не оценил;
 *  — число просьб не превысило предел;
 *  — приложение запускали не меньше 3 раз;
 *  — с первого запуска прошло не меньше 3 дней;
 *  — с прошлой просьбы прошло не меньше 3 дней.
 */
object Otzyv {

    private const val MIN_ZAPUSKOV = 3
    private const val DNEY_POSLE_USTANOVKI = 3
    private const val PAUZA_DNEY = 3
    // Предел числа просьб.
    private const val MAKS_ZAPROSOV = 1000
    private const val DEN_MS = 24 * 60 * 60 * 1000L

    private fun prefs(c: Context) = c.getSharedPreferences("", Context.MODE_PRIVATE)

    fun zapusk(c: Context) {
        val p = prefs(c)
        p.edit().putInt("zapuskov", p.getInt("zapuskov", 0) + 1).apply()
    }

    /** Просит оценку, когда момент подходит. */
    fun poprobovat(ekran: Activity) {
        val p = prefs(ekran)
        val sejchas = System.currentTimeMillis()
        val pervyyZapusk = Nastroyki.pervyyZapusk(ekran)

        if (!mozhno(sejchas, pervyyZapusk, p.getInt("zapuskov", 0), p.getLong("poslednij", 0L),
                p.getInt("zaprosov", 0), p.getBoolean("ocenil", false))) return

        // Запоминаем время и число просьб.
        p.edit().putLong("poslednij", sejchas).putInt("zaprosov", p.getInt("zaprosov", 0) + 1).apply()

        // Ошибки SDK не роняют экран.
        val zhivet = ekran.applicationContext
        try {
            val menedzher = RuStoreReviewManagerFactory.create(ekran)
            menedzher.requestReviewFlow()
                .addOnSuccessListener { vhod ->
                    menedzher.launchReviewFlow(vhod)
                        .addOnSuccessListener { }
                        .addOnFailureListener { e -> uzheOcenil(zhivet, e) }
                }
                .addOnFailureListener { e -> uzheOcenil(zhivet, e) }
        } catch (e: Throwable) { }
    }

    private fun uzheOcenil(c: Context, e: Throwable) {
        // Самый удобный знак: система прямо говорит «уже оценил» — больше не дёргаем никогда.
        if (e is RuStoreReviewExists) prefs(c).edit().putBoolean("ocenil", true).apply()
    }

    /** Чистая проверка «пора ли спросить». */
    fun mozhno(sejchas: Long, ustanovleno: Long, zapuskov: Int, poslednij: Long, zaprosov: Int, ocenil: Boolean): Boolean {
        if (ocenil) return false
        if (zaprosov >= MAKS_ZAPROSOV) return false
        if (zapuskov < MIN_ZAPUSKOV) return false
        if (ustanovleno <= 0L) return false
        if (sejchas - ustanovleno < DNEY_POSLE_USTANOVKI * DEN_MS) return false
        if (poslednij > 0L && sejchas - poslednij < PAUZA_DNEY * DEN_MS) return false
        return true
    }
}
