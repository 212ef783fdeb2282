/*
 * Builds the Koin dependency graph. Network services come from ApiProvider, and the repositories
 * wrap them together with Dispatchers.IO. Single definitions are created once and shared. Factory
 * definitions build a new instance on each request, and two of them expect an Activity passed as a
 * parameter.
 */
package app.earn.money.online.bharat.cash.di

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import app.earn.money.online.bharat.cash.network.provider.ApiProvider
import app.earn.money.online.bharat.cash.network.repository.BasketRepository
import app.earn.money.online.bharat.cash.network.repository.InstallTrackingRepository
import app.earn.money.online.bharat.cash.network.repository.PlayIntegrityRepository
import app.earn.money.online.bharat.cash.network.service.BasketService
import app.earn.money.online.bharat.cash.playintegrity.PlayIntegrityClient
import app.earn.money.online.bharat.cash.ui.boot.BootViewModel
import app.earn.money.online.bharat.cash.usecases.AttributionUseCase
import app.earn.money.online.bharat.cash.utils.appreview.AppReviewManager
import app.earn.money.online.bharat.cash.utils.auth.googlelogin.GoogleSignInHelper
import app.earn.money.online.bharat.cash.utils.fraud.BlackListedAppsHelper
import kotlinx.coroutines.Dispatchers
import org.koin.android.ext.koin.androidApplication
import org.koin.dsl.module

val koinModules = module {
    single { PlayIntegrityClient(androidApplication()) }
    // Callers must supply the Activity with parametersOf; without it the destructured parameter
    // cannot be resolved.
    factory { (activity: Activity) -> AppReviewManager(activity) }
    // The first injected parameter is read as an AppCompatActivity.
    factory { params -> GoogleSignInHelper.newInstance(params.get<AppCompatActivity>()) }
    single { BlackListedAppsHelper(get()) }
    single { AttributionUseCase(get()) }

    // Network services
    single { ApiProvider.installTrackingService }
    single { ApiProvider.playIntegrityService }
    single { ApiProvider.basketService }

    // Repositories
    single { InstallTrackingRepository(get(), Dispatchers.IO) }
    single { PlayIntegrityRepository(get(), Dispatchers.IO) }
    // The explicit type argument ties this repository to the BasketService single above.
    single { BasketRepository(get<BasketService>(), Dispatchers.IO) }

    // ViewModels
    factory { BootViewModel(get(), get(), get()) }
}
