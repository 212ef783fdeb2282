/*
 * Declares a Retrofit GET that fetches the blacklisted-apps list and uses the caller's value as
 * the x-pn header.
 */
package app.earn.money.online.bharat.cash.network.service

import app.earn.money.online.bharat.cash.models.BLAppsNetworkResponse
import retrofit2.http.GET
import retrofit2.http.Header

interface BasketService {

    @GET("v1/basket/guard/list")
    suspend fun getBlackListedApps(
        @Header("x-pn") xPn: String
    ): BLAppsNetworkResponse
}
