package ru.valrevia.oazis

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * Связь с сервером Оазиса: его адрес, номер установки и отправка JSON.
 */
object Svyaz {

    /** Адрес сервера по умолчанию; настройка «server» в prefs «oazis» его заменяет. */
    const val ADRES = "https://updates.example/oazis/"

    private fun prefs(c: Context) = c.getSharedPreferences("oazis", Context.MODE_PRIVATE)

    fun adres(c: Context): String = prefs(c).getString("server", ADRES) ?: ADRES

    /** Случайный номер установки: создаётся один раз и хранится. */
    @Synchronized
    fun idUstanovki(c: Context): String {
        prefs(c).getString("id_ustanovki", null)?.let { return it }
        val id = UUID.randomUUID().toString()
        prefs(c).edit().putString("id_ustanovki", id).apply()
        return id
    }

    /** POST JSON на адрес сервера + put; ответ сервера как JSON. Ошибка связи — исключение. */
    fun post(c: Context, put: String, telo: JSONObject): JSONObject {
        val pot = URL(adres(c) + put).openConnection() as HttpURLConnection
        pot.connectTimeout = 15000; pot.readTimeout = 15000
        pot.requestMethod = "POST"
        pot.doOutput = true
        pot.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        pot.outputStream.use { it.write(telo.toString().toByteArray(Charsets.UTF_8)) }
        if (pot.responseCode !in 200..299) throw java.io.IOException("сервер ответил ${pot.responseCode}")
        val otvet = pot.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        return if (otvet.isBlank()) JSONObject() else JSONObject(otvet)
    }
}
