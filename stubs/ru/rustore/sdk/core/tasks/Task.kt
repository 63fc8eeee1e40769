// Stand-in for the RuStore SDK's Task (not served by any registry here): a result that is either
// already there or failed, handed to the listeners that the app adds.
package ru.rustore.sdk.core.tasks

class Task<T> private constructor(private val rezultat: T?, private val oshibka: Throwable?) {

    fun addOnSuccessListener(slushatel: (T) -> Unit): Task<T> {
        if (oshibka == null) @Suppress("UNCHECKED_CAST") slushatel(rezultat as T)
        return this
    }

    fun addOnFailureListener(slushatel: (Throwable) -> Unit): Task<T> {
        if (oshibka != null) slushatel(oshibka)
        return this
    }

    companion object {
        fun <T> uspekh(rezultat: T) = Task(rezultat, null)
        fun <T> oshibka(e: Throwable) = Task<T>(null, e)
    }
}
