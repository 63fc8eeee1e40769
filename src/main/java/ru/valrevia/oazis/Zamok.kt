/*
 * Guards settings either behind a PIN lock or behind a daily time window. A lock stores salted
 * PBKDF2-HMAC-SHA256 hashes of a PIN and of a ten-digit code through Nastroyki, and checks rehash
 * the input with the stored salt. While a lock exists, only the in-memory deadline otkrytoDo
 * decides whether settings are open; this object only ever resets it to zero. Without a lock, the
 * configured window decides, and a time-change penalty flag closes it.
 */
package ru.valrevia.oazis

import android.content.Context

import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.LocalTime

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object Zamok {

    /**
     * PBKDF2 iteration count; with the 256-bit output, each hash is 64 hex characters.
     */
    private const val PROHODOV = 20000

    /**
     * This plain field is not persisted, so a new process starts locked again.
     */
    @Volatile
    var otkrytoDo: Long = 0L

    private fun otpechatok(tekst: String, sol: ByteArray): String {
        val fabrika = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val klyuch = fabrika.generateSecret(
            PBEKeySpec(tekst.toCharArray(), sol, PROHODOV, 256)
        ).encoded
        return klyuch.joinToString("") { "%02x".format(it) }
    }

    private fun sol(): ByteArray {
        val s = ByteArray(16)
        SecureRandom().nextBytes(s)
        return s
    }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /**
     * Reads pairs of hex digits; an odd trailing character is dropped.
     */
    private fun izHex(s: String): ByteArray =
        ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    fun est(c: Context): Boolean = Nastroyki.zamokOtpechatok(c).isNotEmpty()

    fun otkryto(c: Context): Boolean =
        !est(c) || System.currentTimeMillis() < otkrytoDo

    /**
     * Works in minutes since midnight. A start of 1380 with a length of 120 gives 1500, which
     * passes midnight, so the window is open when m is at least 1380 or below 60.
     */
    fun vOkne(c: Context, seychas: LocalTime = LocalTime.now()): Boolean {
        if (Nastroyki.shtrafZaVremya(c)) return false
        val m = seychas.hour * 60 + seychas.minute
        val nachalo = Nastroyki.oknoNachalo(c)
        val konec = nachalo + Nastroyki.oknoDlit(c)
        return if (konec <= 24 * 60) m in nachalo until konec
        else m >= nachalo || m < konec - 24 * 60
    }

    /**
     * When a lock is set, the time window is ignored.
     */
    fun mozhnoOslablyat(c: Context): Boolean = when {
        est(c) -> System.currentTimeMillis() < otkrytoDo
        Nastroyki.oknoVkl(c) -> vOkne(c)
        else -> true
    }

    fun zashchishchat(c: Context): Boolean =
        !mozhnoOslablyat(c) && (est(c) || Nastroyki.oknoVkl(c))

    /**
     * For a start of 425 and a length of 30, the message shows "07:05" and "30 мин".
     */
    fun kogdaOtkroetsya(c: Context): String = when {
        est(c) -> "Настройки у хранителя ключа: ${Nastroyki.zamokKhranitel(c)}"
        Nastroyki.shtrafZaVremya(c) -> {
            "Время на телефоне меняли вручную — настройки закрыты на 12 часов"
        }
        else -> {
            "Настройки откроются в " +
                "${"%02d".format(Nastroyki.oknoNachalo(c) / 60)}:" +
                "${"%02d".format(Nastroyki.oknoNachalo(c) % 60)} на " +
                "${"%d".format(Nastroyki.oknoDlit(c))} мин"
        }
    }

    /**
     * Returns the plain ten-digit code, and only its hash is stored. The PIN and the code each get
     * their own salt.
     */
    fun postavit(c: Context, pin: String, khranitel: String, strogo: Boolean): String {
        val s = sol()
        val kod = List(10) { SecureRandom().nextInt(10) }.joinToString("")
        val kriptoSol = sol()
        Nastroyki.setZamok(
            c,
            hex(s),
            otpechatok(pin, s),
            hex(kriptoSol),
            otpechatok(kod, kriptoSol),
            khranitel.ifBlank { "хранитель" },
            strogo
        )
        return kod
    }

    fun proverit(c: Context, vvod: String): Boolean {
        // The code is tried only for ten-character input, so a ten-character PIN is compared
        // against both hashes.
        if (!est(c) || vvod.isBlank()) return false
        val pin = otpechatok(vvod, izHex(Nastroyki.zamokSol(c))) ==
            Nastroyki.zamokOtpechatok(c)
        val kod = vvod.length == 10 &&
            otpechatok(vvod, izHex(Nastroyki.zamokSol2(c))) == Nastroyki.zamokKod(c)
        return pin || kod
    }

    fun snyat(c: Context) {
        // Writes empty values so est becomes false, and closes any open deadline.
        Nastroyki.setZamok(c, "", "", "", "", "", false)
        otkrytoDo = 0L
    }

    fun platnyySbros(c: Context) {
        snyat(c)
        // ISO local date-time cut to minutes, with T replaced by a space (yyyy-MM-dd HH:mm).
        val s = LocalDateTime.now().toString().take(16).replace('T', ' ')
        Nastroyki.dobavitPlatnyySbros(c, s)
    }
}
