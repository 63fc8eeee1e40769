/*
 * Loads a bitmap into a request's image view. The first a method checks the URL, looks for the
 * bitmap in two caches on the caller's thread, and otherwise queues a download on the thread pool.
 * The second a method copies whatever bitmap was found, runs the request's transformations over
 * the copy in order, and hands the result or the failure to imageViewDelegate.
 */
package ru.rustore.sdk.imaging.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File
import java.util.concurrent.ThreadPoolExecutor

import ru.rustore.sdk.imaging.model.ImageRequest

class h(
    private val executorService: ThreadPoolExecutor,
    private val bitmapKeyRepository: b,
    private val bitmapRepository: c,
    private val imageViewDelegate: i,
    private val isValidUrlUseCase: j
) {
    fun a(request: ImageRequest) {
        // Requests without an image view return at once, so no delegate method is called for them.
        val imageView = request.imageView ?: return
        imageView.setTag(-10002, request.url)

        val url = request.url
        // Only https URLs with a host part that contain none of the excluded fragments are loaded
        val isValid = runCatching {
            url.startsWith("https://") &&
                url.substring(8).isNotEmpty() &&
                url.substring(8).contains(".") &&
                j.a.none { url.contains(it, true) }
        }.getOrDefault(false)

        if (!isValid) {
            imageViewDelegate.a(request)
        } else {
            val key = b.a(request.url)
            // Memory cache first, then the file cache on disk
            val cachedBitmap = bitmapRepository.a.a(key.a) ?: run {
                val diskCache = bitmapRepository.b
                // The disk read holds the lock of diskCache.b, and a decode error becomes null, so
                // a broken file falls through to a download.
                synchronized(diskCache.b) {
                    runCatching {
                        val file = File(diskCache.a, key.a)
                        if (file.exists()) BitmapFactory.decodeFile(file.absolutePath) else null
                    }.getOrNull()
                }
            }
            if (cachedBitmap != null) {
                a(cachedBitmap, request)
            } else {
                // Runs on the caller's thread before the download is queued.
                imageViewDelegate.b(request)
                executorService.execute {
                    runCatching {
                        // A null download calls neither delegate method. Exceptions thrown by the
                        // second a method also land in onFailure, because that call sits inside
                        // the same runCatching.
                        val downloaded = bitmapRepository.a(request.url, key)
                        downloaded?.let {
                            a(it, request)
                        }
                    }.onFailure { imageViewDelegate.a(request) }
                }
            }
        }
    }

    fun a(bitmap: Bitmap, request: ImageRequest) {
        val transformations = request.transformations
        // Keeps the source's mutability and uses ARGB_8888 when config is null; a null or failed
        // copy sends the request to the failure path.
        val copy = runCatching {
            bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, bitmap.isMutable)
        }.getOrNull()

        var result: Bitmap? = null
        if (copy != null) {
            var current: Bitmap = copy
            for (transformation in transformations) {
                val transformed = transformation.transform(current)
                // Replaced intermediates are recycled, but the first copy is not; with transforms
                // giving A then B, A is recycled after the second step. With no transformations,
                // the result is the copy itself.
                if (current != transformed && current != copy) {
                    current.recycle()
                }
                current = transformed
            }
            result = current
        }

        if (result != null) {
            imageViewDelegate.a(result, request)
        } else {
            imageViewDelegate.a(request)
        }
    }
}
