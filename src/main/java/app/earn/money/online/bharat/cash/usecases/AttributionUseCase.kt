/*
 * Builds the two attribution network calls. getProfileId serialises device tracking data to JSON,
 * encrypts it with an AES key derived from a fresh request ID, writes the encoded text to a cache
 * file and uploads it as a multipart part. sendToBasket fetches the advertising ID and install
 * referrer and, only if both are non-empty, posts them with the install time for a profile ID,
 * reporting true or false through a callback flow.
 */
package app.earn.money.online.bharat.cash.usecases

import android.util.Log

import app.earn.money.online.bharat.cash.BaseApplication
import app.earn.money.online.bharat.cash.attribution.AttributionClient
import app.earn.money.online.bharat.cash.attribution.InstallTrackingHelper
import app.earn.money.online.bharat.cash.models.AppographyProfileResponse
import app.earn.money.online.bharat.cash.models.InstallTrackingRequest
import app.earn.money.online.bharat.cash.models.TrackingData
import app.earn.money.online.bharat.cash.network.model.NetworkResponse
import app.earn.money.online.bharat.cash.network.repository.InstallTrackingRepository
import app.earn.money.online.bharat.cash.utils.DeviceIdentificationUtils
import app.earn.money.online.bharat.cash.utils.toMd5
import app.earn.money.online.bharat.cash.utils.encryption.AES

import com.google.gson.Gson

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.first

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class AttributionUseCase(private val installTrackingRepository: InstallTrackingRepository) {

    suspend fun getProfileId(): NetworkResponse<AppographyProfileResponse>{
        // The same random ID is sent with the request and mixed into the encryption key, so each
        // call uses a new key.
        val reqId = UUID.randomUUID().toString()
        val trackingData = DeviceIdentificationUtils.getTrackingInfo()

        // Only the first emission of the repository flow is returned; collection stops after it.
        return installTrackingRepository.getProfileId(reqId, prepareAppographyPayload(reqId, trackingData)).first()
    }

    private suspend fun prepareAppographyPayload(reqId: String, trackingData: TrackingData): MultipartBody.Part {
        val jsonData = Gson().toJson(trackingData)

        //generate AESKey with some random rawKey
        val rawKey = ("#" + reqId + "_" + (Math.random() * 10).toInt() + "#").toMd5()
        // The raw key is an MD5 of the request ID plus a random digit from 0 to 9, e.g.
        // "#<reqId>_7#" hashed.
        val aesKey = AES.generateAESKey(rawKey)
        val encryptedJsonData = AES.encrypt(aesKey, jsonData.toByteArray())
        // Line breaks are stripped from the encoded ciphertext so the uploaded file holds a single
        // line.
        val encodedEncryptedString = AES.encodeEncryptedText(encryptedJsonData).replace("\n", "")

        val fileToUpload = withContext(Dispatchers.IO) {
            // The cache file has a fixed name, so each call overwrites the previous payload;
            // createNewFile does nothing when the file exists and writeText replaces its contents.
            val fileToUpload = File(BaseApplication.application.cacheDir, "basket")
            fileToUpload.createNewFile()
            fileToUpload.writeText(encodedEncryptedString)
            fileToUpload
        }

        return MultipartBody.Part.createFormData(
            "file",
            fileToUpload.name,
            fileToUpload.asRequestBody("multipart/form-data".toMediaType())
        )
    }

    suspend fun sendToBasket(profileId: String, installTime: Long):  Flow<Boolean> = callbackFlow {
        var gaId = ""
        var installReferrer = ""
        try {
            // Both awaits share one try, so if the advertising ID lookup throws, the referrer is
            // never requested and stays empty, which leads to the false branch below.
            gaId = DeviceIdentificationUtils.getUserGaId().await()
            installReferrer = InstallTrackingHelper.getInstallReferrerData().await()
        } catch (ex: Exception) {
            Log.d(AttributionClient.TAG, "AttributionUseCase - ID retrieval failed [ERROR: ${ex.printStackTrace()}]")
            ex.printStackTrace()
        }

        Log.d(AttributionClient.TAG, "AttributionUseCase - installReferrer [" + installReferrer + "]")
        Log.d(AttributionClient.TAG, "AttributionUseCase - gaId [" + gaId + "]")

        // Validate that both IDs are successfully retrieved
        if (installReferrer.isNotEmpty() && gaId.isNotEmpty()) {
            Log.d(AttributionClient.TAG, "AttributionUseCase - both IDs received")
            val installTrackingRequest = InstallTrackingRequest(gaId, installReferrer, installTime)
            // Every response the repository emits is mapped: Loading is ignored, Success sends
            // true and any other state sends false, so one call may emit more than one value.
            installTrackingRepository.trackInstall(installTrackingRequest, profileId).collect {
                when (it) {
                    is NetworkResponse.Loading -> {
                        // Can be used to show loading
                    }

                    is NetworkResponse.Success -> {
                        Log.d(AttributionClient.TAG, "AttributionUseCase - api successful")
                        trySend(true) // Indicate success
                    }

                    else -> {
                        Log.d(AttributionClient.TAG, "AttributionUseCase - api failed")
                        trySend(false) // Indicate failure
                    }
                }
            }
        } else {
            Log.d(AttributionClient.TAG, "AttributionUseCase - either or both IDs are empty")
            trySend(false) // Indicate failure if any ID is empty
            close() // ends the flow after that value; awaitClose below returns at once
        }
        // In the both-IDs path nothing calls close, so the flow stays open after its values until
        // the collector cancels it.
        awaitClose { }
    }
}
