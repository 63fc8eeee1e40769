// Stand-in for the RuStore imaging SDK's URL check (ru.rustore.sdk.imaging.internal.j): the URL
// fragments that are never loaded as a bitmap.
package ru.rustore.sdk.imaging.internal

class j {
    companion object {
        val a = listOf(".svg", ".pdf", "javascript:")
    }
}
