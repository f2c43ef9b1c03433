/*
 * Checks that decrypt restores text made by encrypt, and that it gives null for plain JSON and for
 * Base64 that does not decrypt under KEY.
 */
package com.belmenia.app

import common.AppUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUtilsTest {
    @Test
    fun decryptReadsOnlyTextEncryptedWithTheAppKey() {
        assertEquals("{\"data\":[]}", AppUtils.decrypt(encrypt("{\"data\":[]}")))
        assertNull(AppUtils.decrypt("{\"data\":[]}"))
        assertNull(AppUtils.decrypt("aGVsbG8gd29ybGQhISEhISE="))
    }
}
