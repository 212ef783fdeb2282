/*
 * Wraps two InstallTrackingService calls in cold flows that run on the injected dispatcher, so
 * nothing is sent until a collector starts them. SafeApiCall turns each outcome into a
 * NetworkResponse. The install flow emits a loading value first and then the result, while the
 * profile flow emits only its result.
 */
package app.earn.money.online.bharat.cash.network.repository

import app.earn.money.online.bharat.cash.models.AppographyProfileResponse
import app.earn.money.online.bharat.cash.models.InstallTrackingRequest
import app.earn.money.online.bharat.cash.network.model.NetworkResponse
import app.earn.money.online.bharat.cash.network.service.InstallTrackingService
import app.earn.money.online.bharat.cash.utils.SafeApiCall
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.MultipartBody

class InstallTrackingRepository(
    private val apiService: InstallTrackingService,
    private val dispatcher: CoroutineDispatcher,
) {

    suspend fun trackInstall(installTrackingRequest: InstallTrackingRequest, profileId: String): Flow<NetworkResponse<Unit>> {
        return flow {
            emit(NetworkResponse.loading())
            val response = SafeApiCall.safeApiCall(dispatcher) {
                apiService.trackInstall(profileId, "app.earn.money.online.bharat.cash", installTrackingRequest)
                // The service's return value is dropped and replaced by Unit, so collectors learn
                // only whether the call succeeded or failed.
                Unit
            }
            emit(response)
        }.flowOn(dispatcher)
    }

    suspend fun getProfileId(sid: String, body: MultipartBody.Part): Flow<NetworkResponse<AppographyProfileResponse>>{
        return flow {
            // No loading value comes first here, so a collector receives exactly one value.
            val response = SafeApiCall.safeApiCall(dispatcher) {
                apiService.getProfileId(body, sid)
            }
            emit(response)
        }.flowOn(dispatcher)
    }
}
