/*
 * Fetches the blacklisted-app list from BasketService on a dispatcher that defaults to IO, and
 * SafeApiCall turns the outcome into a NetworkResponse.
 */
package app.earn.money.online.bharat.cash.network.repository

import app.earn.money.online.bharat.cash.models.BLAppsNetworkResponse
import app.earn.money.online.bharat.cash.network.model.NetworkResponse
import app.earn.money.online.bharat.cash.network.service.BasketService
import app.earn.money.online.bharat.cash.utils.SafeApiCall
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class BasketRepository(
    private val apiService: BasketService,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    suspend fun getBlackListedApps(): NetworkResponse<BLAppsNetworkResponse> {
        return SafeApiCall.safeApiCall(dispatcher) {
            // The package name is fixed here, so callers pass no arguments.
            apiService.getBlackListedApps("app.earn.money.online.bharat.cash")
        }
    }
}
