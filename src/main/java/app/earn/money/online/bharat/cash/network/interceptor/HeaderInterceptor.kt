/*
 * Stamps every outgoing OkHttp request with device model, app and package identifiers and the
 * stored profile id, then passes it down the chain.
 */
package app.earn.money.online.bharat.cash.network.interceptor

import app.earn.money.online.bharat.cash.utils.DeviceIdentificationUtils
import app.earn.money.online.bharat.cash.utils.Preferences
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // addHeader appends, so an existing header of the same name is kept alongside these
        // values.
        val requestBuilder = originalRequest.newBuilder()
            .addHeader("x-device-model", DeviceIdentificationUtils.getUserDeviceName())
            .addHeader("appn", "23")
            .addHeader("x-pn", "app.earn.money.online.bharat.cash")
            .addHeader("x-profile", Preferences.noAuthProfileId)

        return chain.proceed(requestBuilder.build())
    }
}
