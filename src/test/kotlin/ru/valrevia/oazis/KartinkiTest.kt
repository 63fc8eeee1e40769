/*
 * Checks what an ImageView shows after calling a on an h built from a one-thread executor, b, c
 * over a temporary folder, i and j. Each test sends an ImageRequest, then idles the main looper
 * and reads the view's drawable.
 */
package ru.valrevia.oazis

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import ru.rustore.sdk.imaging.internal.b
import ru.rustore.sdk.imaging.internal.c
import ru.rustore.sdk.imaging.internal.h
import ru.rustore.sdk.imaging.internal.i
import ru.rustore.sdk.imaging.internal.j
import ru.rustore.sdk.imaging.model.ImageRequest
import ru.rustore.sdk.imaging.model.Transformation

@RunWith(RobolectricTestRunner::class)
class KartinkiTest {

    private lateinit var papka: File
    private lateinit var zagruzchik: h
    /**
     * A single worker with an unbounded queue, so shutdown and awaitTermination in the last test
     * wait for all queued work to finish.
     */
    private val potoki = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())
    private val vid = ImageView(ctx)

    @Before fun start() {
        papka = Files.createTempDirectory("kartinki").toFile()
        zagruzchik = h(potoki, b(), c(papka), i(), j())
    }

    private fun cvet() = (vid.drawable as? ColorDrawable)?.color

    @Test fun kartinkaIzDiskovogoKeshaSPreobrazovaniem() {
        val url = "https://cdn.example/oazis/palma.png"
        val kartinka = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888)
        // The PNG is saved under the name b.a(url).a inside the folder given to c, so the request
        // is expected to be served from it; the transformation then scales the 4×2 image down to
        // 2×1.
        File(papka, b.a(url).a).outputStream().use { kartinka.compress(Bitmap.CompressFormat.PNG, 100, it) }
        zagruzchik.a(ImageRequest(url, vid, listOf(Transformation { bmp -> Bitmap.createScaledBitmap(bmp, 2, 1, false) })))
        ShadowLooper.idleMainLooper()
        val bmp = (vid.drawable as BitmapDrawable).bitmap
        assertEquals(2 to 1, bmp.width to bmp.height)
    }

    @Test fun neHttpsSrazuOshibka() {
        zagruzchik.a(ImageRequest("http://cdn.example/palma.png", vid))
        ShadowLooper.idleMainLooper()
        assertEquals(i.OSHIBKA, cvet())
    }

    @Test fun neskachannayaKartinkaZagruzkaPotomOshibka() {
        // Port 1 on the local host: this download is expected to fail, and the view first shows
        // i.ZAGRUZKA while the worker runs.
        zagruzchik.a(ImageRequest("https://127.0.0.1:1/palma.png", vid))
        ShadowLooper.idleMainLooper()
        assertEquals(i.ZAGRUZKA, cvet())
        // Shutting down lets the queued download finish, and awaitTermination blocks until it
        // does; the posted result is then drained on the main looper.
        potoki.shutdown()
        potoki.awaitTermination(20, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
        assertEquals(i.OSHIBKA, cvet())
    }
}
