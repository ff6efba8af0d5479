/*
 * Keeps string key-value pairs in an encrypted shared-preferences file under an AES256-GCM master
 * key. Key names are encrypted with AES256-SIV and values with AES256-GCM. The file is opened
 * lazily, on the first get, put or remove.
 */
package guide.puff.mobile.shared.auth

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class PlatformSecureStorage(context: Any) {
    /**
     * A non-Context argument fails here with ClassCastException when the object is constructed.
     */
    private val androidContext = context as Context

    private val prefs by lazy {
        val masterKey = MasterKey.Builder(androidContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            androidContext,
            PREFS_FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Returns null when the key is absent.
     */
    fun getString(key: String): String? = prefs.getString(key, null)
    /**
     * apply() updates memory at once but writes to disk asynchronously.
     */
    fun putString(key: String, value: String) { prefs.edit().putString(key, value).apply() }
    fun remove(key: String) { prefs.edit().remove(key).apply() }

    companion object {
        private const val PREFS_FILE_NAME = "guide.puff.mobile.secure_prefs"
    }
}
