package guide.puff.mobile.shared.db

import android.content.Context
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver

actual class DatabaseDriverFactory actual constructor(private val context: Any) {
  actual fun createDriver(): SqlDriver {
    // The schema creates puff.db on first open and upgrades it when its version is older.
    return AndroidSqliteDriver(
      schema = PuffDatabase.Companion.Schema,
      context = context as Context,
      name = "puff.db",
    )
  }
}
