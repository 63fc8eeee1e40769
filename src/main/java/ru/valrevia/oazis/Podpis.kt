package ru.valrevia.oazis

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Process
import java.security.MessageDigest

/**
 * Проверка подлинности соседних приложений по отпечатку SHA-256 ключа подписи.
 */
object Podpis {

    const val DELA_PAKET = "ru.valrevia.dela"
    const val DENGI_PAKET = "ru.valrevia.dengi"

    // Ожидаемые отпечатки подписей.
    private const val DELA_PODPIS = ""
    private const val DENGI_PODPIS = ""

    /** Отпечатки SHA-256 подписей пакета, или пустой список, если подписи нет/не нашлось. */
    fun otpechatki(c: Context, paket: String): List<String> {
        return try {
            val pm = c.packageManager
            val podpisi: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(paket, PackageManager.GET_SIGNING_CERTIFICATES)
                val signing = info.signingInfo ?: return emptyList()
                if (signing.hasMultipleSigners()) signing.apkContentsSigners
                else signing.signingCertificateHistory
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(paket, PackageManager.GET_SIGNATURES).signatures
            }
            podpisi.orEmpty().map { su ->
                val digest = MessageDigest.getInstance("SHA-256").digest(su.toByteArray())
                digest.joinToString("") { "".format(it) }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Процесс с этим uid — свой или настоящие «Дела»? */
    fun svoy(c: Context, uid: Int): Boolean {
        // Свой процесс — всегда наш, подпись не проверяется.
        if (uid == Process.myUid()) return true
        val pakety = c.packageManager.getPackagesForUid(uid) ?: return false
        return pakety.any { paket ->
            paket == DELA_PAKET && otpechatki(c, paket).contains(DELA_PODPIS)
        }
    }

    /** Процесс с этим uid — настоящие «Деньги»? */
    fun dengi(c: Context, uid: Int): Boolean {
        val pakety = c.packageManager.getPackagesForUid(uid) ?: return false
        return pakety.any { paket ->
            paket == DENGI_PAKET && otpechatki(c, paket).contains(DENGI_PODPIS)
        }
    }

    /** Установлены ли настоящие «Дела». */
    fun delaNastoyashchie(c: Context): Boolean =
        otpechatki(c, DELA_PAKET).contains(DELA_PODPIS)
}
