// Stand-in for the RuStore imaging SDK's view part (ru.rustore.sdk.imaging.internal.i): puts the
// picture, or a plain loading or error colour, into the request's view on the main thread, but only
// while the view's tag -10002 still holds the request's URL.
package ru.rustore.sdk.imaging.internal

import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import ru.rustore.sdk.imaging.model.ImageRequest

class i {
    private val glavnyy = Handler(Looper.getMainLooper())

    private fun naEkran(request: ImageRequest, deystvie: (android.widget.ImageView) -> Unit) {
        val vid = request.imageView ?: return
        glavnyy.post { if (vid.getTag(-10002) == request.url) deystvie(vid) }
    }

    /** Картинка готова. */
    fun a(bitmap: Bitmap, request: ImageRequest) = naEkran(request) { it.setImageBitmap(bitmap) }

    /** Ошибка: розовая заглушка. */
    fun a(request: ImageRequest) = naEkran(request) { it.setImageDrawable(ColorDrawable(OSHIBKA)) }

    /** Загрузка: серая заглушка. */
    fun b(request: ImageRequest) = naEkran(request) { it.setImageDrawable(ColorDrawable(ZAGRUZKA)) }

    companion object {
        const val ZAGRUZKA = 0xFFE0E0E0.toInt()
        const val OSHIBKA = 0xFFFFCDD2.toInt()
    }
}
