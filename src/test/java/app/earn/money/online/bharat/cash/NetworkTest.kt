/*
 * Checks the network layer. A repository taken from Koin talks to the test server and maps its
 * errors into NetworkResponse values. The test also covers SafeApiCall's mapping of status codes
 * and I/O failures, the headers HeaderInterceptor adds, and the fields DeviceIdentificationUtils
 * fills into tracking info. The advertising id client is shadowed, and its static gaid decides
 * what the device reports.
 */
package app.earn.money.online.bharat.cash

import android.os.Build
import app.earn.money.online.bharat.cash.models.InstallTrackingRequest
import app.earn.money.online.bharat.cash.network.interceptor.HeaderInterceptor
import app.earn.money.online.bharat.cash.network.model.ErrorResponse
import app.earn.money.online.bharat.cash.network.model.NetworkResponse
import app.earn.money.online.bharat.cash.network.repository.InstallTrackingRepository
import app.earn.money.online.bharat.cash.utils.DeviceIdentificationUtils
import app.earn.money.online.bharat.cash.utils.Preferences
import app.earn.money.online.bharat.cash.utils.SafeApiCall
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.annotation.Config
import retrofit2.HttpException
import standin.ShadowAdvertisingIdClient

@Config(shadows = [ShadowAdvertisingIdClient::class], instrumentedPackages = ["com.google.android.gms.ads.identifier"])
class NetworkTest : AppTestBase() {

    /**
     * Runs safeApiCall on the unconfined dispatcher with a block that throws an HttpException
     * carrying the given status and raw body, and returns the mapped response.
     */
    private fun failWith(code: Int, body: String) = runBlocking {
        SafeApiCall.safeApiCall<Unit>(Dispatchers.Unconfined) {
            throw HttpException(retrofit2.Response.error<Unit>(code, body.toResponseBody()))
        }
    }

    @Test
    fun repositoryCallsReachTheServerAndMapItsErrors() = runBlocking {
        val repository = GlobalContext.get().get<InstallTrackingRepository>()
        val request = InstallTrackingRequest("gaid-1", "utm_source=partner", 1_700_000_000_000)
        // The flow emits exactly two values: loading, then the result. Destructuring fails if
        // there are more or fewer.
        val (loading, error) = repository.trackInstall(request, "unknown-profile").toList()
        assertEquals(NetworkResponse.loading<Unit>(), loading)
        // An unknown profile comes back as a 401 whose parsed body carries the server's message.
        assertEquals(401, (error as NetworkResponse.NetworkError).code)
        assertEquals("Unknown profile", error.error?.error)

        // Once the server maps a device to the profile, tracking succeeds and the server stores
        // the request's gaid under that profile.
        server.profiles["some-device"] = "known-profile"
        assertEquals(NetworkResponse.success(Unit), repository.trackInstall(request, "known-profile").toList().last())
        assertEquals("gaid-1", server.installs["known-profile"]?.gaid)
    }

    @Test
    fun errorMappingByStatusCode() {
        val body = """{"error":"Offer expired","err_code":7}"""
        // Only a 422 has its body parsed into error and err_code. A 404 or 503 gets the generic
        // error even with a valid body, and a non-JSON 502 does too.
        assertEquals(NetworkResponse.networkError<Unit>(404, ErrorResponse("SOMETHING_WRONG_ERROR")), failWith(404, body))
        assertEquals(NetworkResponse.networkError<Unit>(422, ErrorResponse("Offer expired", 7)), failWith(422, body))
        assertEquals(NetworkResponse.networkError<Unit>(502, ErrorResponse("SOMETHING_WRONG_ERROR")), failWith(502, "<html>"))
        assertEquals(NetworkResponse.networkError<Unit>(503, ErrorResponse("SOMETHING_WRONG_ERROR")), failWith(503, body))
        // An I/O failure has no status code, so the code is null with the generic error.
        assertEquals(NetworkResponse.networkError<Unit>(null, ErrorResponse("SOMETHING_WRONG_ERROR")),
            runBlocking { SafeApiCall.safeApiCall<Unit>(Dispatchers.Unconfined) { throw IOException("offline") } })
    }

    @Test
    fun everyRequestCarriesTheAppHeaders() {
        Preferences.noAuthProfileId = "profile-3"
        var sent: Request? = null
        // The second interceptor records the request after HeaderInterceptor has changed it and
        // answers with an empty 200, so no network is used.
        val client = OkHttpClient.Builder().addInterceptor(HeaderInterceptor()).addInterceptor { chain ->
            sent = chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("".toResponseBody()).build()
        }.build()
        client.newCall(Request.Builder().url("https://api.example/v1/x").header("x-pn", "other").build()).execute().close()
        assertEquals("${Build.MANUFACTURER}-${Build.BRAND}-${Build.MODEL}", sent!!.header("x-device-model"))
        assertEquals("23", sent!!.header("appn"))
        // The interceptor appends its package name to x-pn instead of replacing the caller's
        // value, so both values are sent.
        assertEquals(listOf("other", app.packageName), sent!!.headers("x-pn"))
        assertEquals("profile-3", sent!!.header("x-profile"))
    }

    @Test
    fun trackingInfoFillsWhatTheDeviceGivesAndLeavesTheRestEmpty() {
        ShadowAdvertisingIdClient.gaid = "38400000-8cf0-11bd-b23e-10b96e40000d"
        // An advertising id set on the shadow is reported both as gaId and as advId.
        val info = inBackground { runBlocking { DeviceIdentificationUtils.getTrackingInfo() } }
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", info.gaId)
        assertEquals(info.gaId, info.advId)
        assertEquals("5f2b8e1c9a7d3e40", info.androidId)
        assertEquals(app.packageName, info.packageId)
        assertEquals(DeviceIdentificationUtils.getUserDeviceName(), info.deviceModel)
        // Play services' app set client answers an id of its own; there is no GSF id or DRM id here.
        assertTrue(info.appSetId.isNotEmpty())
        assertEquals(listOf("", ""), listOf(info.gsfId, info.drmId))

        ShadowAdvertisingIdClient.gaid = null
        // When no advertising id is available, gaId is an empty string rather than null.
        assertEquals("", inBackground { runBlocking { DeviceIdentificationUtils.getTrackingInfo() } }.gaId)
    }
}
