package ru.valrevia.oazis

/**
 * Приложение: пакет, отображаемое имя и признак игры.
 */
data class Pril(
    val paket: String,
    val imya: String,
    val igra: Boolean,
)
