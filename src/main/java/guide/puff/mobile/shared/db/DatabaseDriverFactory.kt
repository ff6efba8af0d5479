/*
 * Builds the Android SQLite driver for puff.db from PuffDatabase.Schema. The driver uses that
 * schema to create or upgrade the file.
 */
package guide.puff.mobile.shared.db

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

class DatabaseDriverFactory(private val context: Any) {
  fun createDriver(): SqlDriver {
    return AndroidSqliteDriver(
      schema = PuffDatabase.Schema,
      context = context as Context,
      name = "puff.db",
    )
  }
}
