/*
 * Builds one shared Retrofit instance when the object is first used and creates three service
 * proxies from it, so every request goes through the same OkHttp client and its header
 * interceptor. Bodies are converted with a default Gson instance, and each call is bounded by
 * sixty-second connect, write, read and whole-call timeouts.
 */
package app.earn.money.online.bharat.cash.network.provider

import app.earn.money.online.bharat.cash.BaseApplication
import app.earn.money.online.bharat.cash.network.interceptor.HeaderInterceptor
import app.earn.money.online.bharat.cash.network.service.BasketService
import app.earn.money.online.bharat.cash.network.service.InstallTrackingService
import app.earn.money.online.bharat.cash.network.service.PlayIntegrityService
import com.chuckerteam.chucker.api.ChuckerCollector
import com.chuckerteam.chucker.api.ChuckerInterceptor
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiProvider {

    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BODY
    }

    /**
     * BaseApplication.application is read while the object initialises, so it must already be set
     * before any service here is first used.
     */
    private val chuckerInterceptor = ChuckerInterceptor.Builder(BaseApplication.application)
        .collector(ChuckerCollector(BaseApplication.application, false))
        .maxContentLength(250_000L)
        .redactHeaders(emptySet())
        .alwaysReadResponseBody(false)
        .build()

    private val okHttpBuilder: OkHttpClient.Builder = OkHttpClient.Builder().apply {
        connectTimeout(60, TimeUnit.SECONDS)
        writeTimeout(60, TimeUnit.SECONDS)
        readTimeout(60, TimeUnit.SECONDS)
        // callTimeout limits the whole call, so a slow response fails after sixty seconds overall
        // even if each phase stays within its own limit.
        callTimeout(60, TimeUnit.SECONDS)
        // Every request from this client passes through HeaderInterceptor before it is sent.
        addInterceptor(HeaderInterceptor())
    }

    private val retrofit = Retrofit.Builder()
        // The system property api.base.url points the app at another server, such as a local one.
        .baseUrl(System.getProperty("api.base.url") ?: "https://api.sample-service.example")
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
        .client(okHttpBuilder.build()).build()

    /**
     * Each service is created once, when the object initialises, and all three share this Retrofit
     * instance and its client.
     */
    val installTrackingService: InstallTrackingService = retrofit
        .create(InstallTrackingService::class.java)

    val playIntegrityService: PlayIntegrityService = retrofit
        .create(PlayIntegrityService::class.java)

    val basketService: BasketService = retrofit
        .create(BasketService::class.java)

}
