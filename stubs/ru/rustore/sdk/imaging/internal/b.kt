// Stand-in for the RuStore imaging SDK's cache-key part (ru.rustore.sdk.imaging.internal.b):
// a key for a URL that is safe as a file name. The field a is the key.
package ru.rustore.sdk.imaging.internal

import java.security.MessageDigest

class b(val a: String = "") {
    companion object {
        fun a(url: String): b =
            b(MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { "%02x".format(it) })
    }
}
