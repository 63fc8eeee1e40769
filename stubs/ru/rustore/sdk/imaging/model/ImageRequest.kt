// Stand-in for the RuStore imaging SDK's request model (ru.rustore.sdk.imaging.model): which picture
// goes into which view, with which transformations.
package ru.rustore.sdk.imaging.model

import android.graphics.Bitmap
import android.widget.ImageView

/** Одно преобразование картинки; возвращает новую картинку или ту же. */
fun interface Transformation {
    fun transform(bitmap: Bitmap): Bitmap
}

class ImageRequest(
    val url: String,
    val imageView: ImageView?,
    val transformations: List<Transformation> = emptyList(),
)
