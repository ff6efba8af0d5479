/*
 * Writes, reads and deletes files as raw bytes. Writes resolve under the app's private files
 * directory and return an absolute path, which readBytes and delete take unchanged.
 */
package guide.puff.mobile.shared.media

import android.content.Context
import java.io.File

class AppFileStore(context: Any) {
    /**
     * The cast throws ClassCastException unless the argument is an Android Context.
     */
    private val androidContext: Context = context as Context

    fun writeBytes(relativePath: String, bytes: ByteArray): String {
        val file = File(androidContext.filesDir, relativePath)
        // Creates missing parent folders so that nested relative paths can be written.
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        return file.absolutePath
    }

    fun readBytes(path: String): ByteArray = File(path).readBytes()

    fun delete(path: String) {
        File(path).delete()
    }
}
