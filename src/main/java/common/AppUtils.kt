/*
 * Shows short toasts and decrypts reply bodies with KEY.
 */
package common

import android.content.Context
import android.util.Base64
import android.widget.Toast
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AppUtils {

    enum class ToastType { ERROR }

    // The key that the server encrypts its replies with (AES-128, ECB, PKCS5 padding, Base64).
    internal const val KEY = "bLm3n1a@vc#2024k"

    fun showToast(context: Context, text: String, type: ToastType) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    /** The decrypted text, or null when body is not such a reply. */
    fun decrypt(body: String): String? = try {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(KEY.toByteArray(), "AES"))
        // Any failure, such as text that is not Base64, a length that is not a whole number of
        // 16-byte blocks, or bad padding, is caught and gives null, so plain JSON yields null
        // rather than an exception.
        String(cipher.doFinal(Base64.decode(body, Base64.DEFAULT)))
    } catch (e: Exception) {
        null
    }
}
