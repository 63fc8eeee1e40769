// Stand-in for the RuStore imaging SDK's bitmap store (ru.rustore.sdk.imaging.internal.c): a memory
// cache (a), a disk cache folder with its lock (b), and the download that fills both.
package ru.rustore.sdk.imaging.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class c(papka: File) {

    /** Кеш в памяти: до 32 картинок. */
    class Pamyat {
        private val kartinki = LruCache<String, Bitmap>(32)
        fun a(klyuch: String): Bitmap? = kartinki.get(klyuch)
        fun a(klyuch: String, kartinka: Bitmap) { kartinki.put(klyuch, kartinka) }
    }

    /** Кеш на диске: файл на ключ в папке a; чтение и запись — под замком b. */
    class Disk(val a: File) {
        val b = Any()
    }

    val a = Pamyat()
    val b = Disk(papka.apply { mkdirs() })

    /** Скачивает картинку, кладёт её в оба кеша; null — пришло не изображение. */
    fun a(url: String, klyuch: b): Bitmap? {
        val pot = URL(url).openConnection() as HttpURLConnection
        pot.connectTimeout = 15000; pot.readTimeout = 15000
        val bayty = pot.inputStream.use { it.readBytes() }
        val kartinka = BitmapFactory.decodeByteArray(bayty, 0, bayty.size) ?: return null
        synchronized(b.b) { File(b.a, klyuch.a).writeBytes(bayty) }
        a.a(klyuch.a, kartinka)
        return kartinka
    }
}
