/*
 * Holds the app-wide AppContainer, created lazily on first access. As a Configuration.Provider it
 * gives WorkManager a worker factory fed from that container. onCreate schedules periodic sync.
 */
package guide.puff.mobile.androidapp

import android.app.Application
import androidx.work.Configuration
import guide.puff.mobile.androidapp.sync.AppWorkerFactory
import guide.puff.mobile.androidapp.sync.SyncScheduler

/**
 * Точка входа процесса. Держит [AppContainer] (lazy, создаётся при первом
 * обращении) и регистрирует периодический воркер синхронизации.
 */
public open class PuffApplication : Application(), Configuration.Provider {

    public val container: AppContainer by lazy { AppContainer(this) }

    /**
     * Each read builds a fresh Configuration and reads from container, which creates the container
     * if nothing has touched it yet.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(
                AppWorkerFactory(
                    syncEngine = container.syncEngine,
                    capturedMediaRepository = container.capturedMediaRepository,
                    httpClient = container.httpClient,
                    mapRegionApi = container.mapRegionApi,
                    offlineMapRepository = container.offlineMapRepository,
                ),
            )
            .build()

    override fun onCreate() {
        super.onCreate()
        // Runs on every process start, after super.onCreate.
        SyncScheduler.schedulePeriodic(this)
    }
}
