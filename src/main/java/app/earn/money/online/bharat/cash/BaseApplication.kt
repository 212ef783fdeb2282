/*
 * Prepares the process when Android creates the application: it stores the instance for code that
 * has no Context, returns early in Adjoe's own process, and otherwise starts Koin with the app's
 * modules before setting up notifications, Adjust and Singular.
 */
package app.earn.money.online.bharat.cash

import android.app.Application
import app.earn.money.online.bharat.cash.di.koinModules
import app.earn.money.online.bharat.cash.utils.analytics.AdjustHelper
import app.earn.money.online.bharat.cash.utils.notification.NotificationHelper
import app.earn.money.online.bharat.cash.utils.offerwalls.AdjoeHelper
import app.earn.money.online.bharat.cash.utils.singular.SingularHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned before the Adjoe check, so the instance exists in every process, the Adjoe one
        // included.
        application = this
        // Adjoe runs part of its SDK in a process of its own, which needs none of the app's setup.
        if (AdjoeHelper.isAdjoeProcess) return

        startKoin {
            androidContext(this@BaseApplication)
            modules(koinModules)
        }
        NotificationHelper.init()
        AdjustHelper.init(this)
        SingularHelper.init(this)
    }

    companion object {
        /**
         * Set when the process starts, before any activity, service or receiver runs.
         */
        lateinit var application: BaseApplication
            private set
    }
}
