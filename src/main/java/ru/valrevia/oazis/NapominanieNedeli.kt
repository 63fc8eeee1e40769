package ru.valrevia.oazis

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Еженедельное напоминание: если включена статистика раз в неделю, отправляет сводку
 * за неделю и показывает уведомление.
 */
class NapominanieNedeli : BroadcastReceiver() {

    override fun onReceive(kontekst: Context, intent: Intent) {
        if (!Nastroyki.statistikaRazVNedelyu(kontekst)) return
        // Сводка за неделю.
        Proverka.otpravit(kontekst, Proverka.statistikaNedeli(kontekst))
        Proverka.uvedomit(kontekst)
    }
}
