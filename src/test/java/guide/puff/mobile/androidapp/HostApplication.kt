package guide.puff.mobile.androidapp

import androidx.work.testing.WorkManagerTestInitHelper

/**
 * The host's part around the app's own PuffApplication (robolectric.properties names it): the keystore stand-in is
 * installed in this sandbox, and WorkManager is set up afresh for each app with the app's own configuration (its
 * worker factory), before PuffApplication.onCreate schedules anything.
 */
class HostApplication : PuffApplication() {
    override fun onCreate() {
        FakeAndroidKeyStore.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(this, workManagerConfiguration)
        super.onCreate()
    }
}
