/*
 * Declares the install-attribution calls: a multipart POST sends one part with an x-sid header and
 * returns an AppographyProfileResponse, and a second POST sends an InstallTrackingRequest body
 * with x-profile and x-pn headers.
 */
package app.earn.money.online.bharat.cash.network.service

import app.earn.money.online.bharat.cash.models.AppographyProfileResponse
import app.earn.money.online.bharat.cash.models.InstallTrackingRequest
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface InstallTrackingService {

    /**
     * The leading slash makes Retrofit resolve this path from the host root and drop any path in
     * the base URL.
     */
    @Multipart
    @POST("/v2/basket/profile/init")
    suspend fun getProfileId(
        @Part body: MultipartBody.Part,
        @Header("x-sid") sid: String,
    ): AppographyProfileResponse

    /**
     * With no return type, the response body is discarded, and only a failed call reaches the
     * caller.
     */
    @POST("/v2/attribution/install")
    suspend fun trackInstall(
        @Header("x-profile") profileId: String,
        @Header("x-pn") xPn: String,
        @Body installTrackingRequest: InstallTrackingRequest
    )
}
