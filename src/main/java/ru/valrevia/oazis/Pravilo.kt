package ru.valrevia.oazis

/**
 * Правило маскировки уведомлений для набора пакетов.
 */
data class Pravilo(
    val klyuch: String,
    val naimenovanie: String,
    val pakety: Set<String>,
    val celikom: Boolean = false,
    val priznakiId: List<String> = emptyList(),
    val priznakiTeksta: List<String> = emptyList(),
    val vkladkiLenty: List<String> = emptyList(),
    val perekhod: List<String> = emptyList(),
    val perekhodId: String = "",
    val neLenta: List<String> = emptyList(),
)
