/*
 * Fetches a list of package names from BasketRepository, checks the decoded list against the
 * SHA-256 checksum sent with it, and reports which of those packages are installed on the device.
 * checkForBlacklistedApps is the entry point: it asks getBlackListedApps for a model paired with a
 * FraudType, and any non-null FraudType ends the check with an empty result. A response that
 * passes the blank-field test is kept in blAppsNetworkResponse, so later calls decode and
 * re-verify it before asking the network again.
 */
package app.earn.money.online.bharat.cash.utils.fraud

import android.util.Base64
import app.earn.money.online.bharat.cash.models.BLAppsNetworkResponse
import app.earn.money.online.bharat.cash.models.BlackListedModel
import app.earn.money.online.bharat.cash.network.model.NetworkResponse
import app.earn.money.online.bharat.cash.network.repository.BasketRepository
import app.earn.money.online.bharat.cash.utils.AppUtils
import app.earn.money.online.bharat.cash.utils.encryption.EncryptionUtils
import com.google.gson.Gson
import kotlin.text.Charsets
import org.koin.core.component.KoinComponent

class BlackListedAppsHelper(
    private val basketRepository: BasketRepository,
) : KoinComponent {

    /**
     * Holds the last model that passed the checksum; a check that ends with a FraudType leaves it
     * unchanged.
     */
    var blackListedModel: BlackListedModel? = null

    /**
     * Cleared before each scan and returned directly, so a list handed out earlier changes the
     * next time checkForBlacklistedApps runs.
     */
    private val blackListedAppsFoundInDevice: MutableList<String> = mutableListOf()

    private var blAppsNetworkResponse = BLAppsNetworkResponse.INVALID

    suspend fun checkForBlacklistedApps(): List<String> {
        val (networkBlackListedModel, fraudType) = getBlackListedApps()

        // Both an API error and a manipulated response give an empty list, the same value as a
        // device with no listed apps.
        if (fraudType != null) {
            return emptyList()
        }

        this.blackListedModel = networkBlackListedModel
        blackListedAppsFoundInDevice.clear()

        networkBlackListedModel.packages.forEach { packageName ->
            if (AppUtils.isAppInstalled(packageName, true)) {
                blackListedAppsFoundInDevice.add(packageName)
            }
        }

        return blackListedAppsFoundInDevice
    }

    private suspend fun getBlackListedApps(): Pair<BlackListedModel, FraudType?> {
        // A cached response is decoded and hashed again on each call; if it no longer verifies,
        // control falls through to a fresh network request.
        if (this.blAppsNetworkResponse != BLAppsNetworkResponse.INVALID) {
            val encryptedBlackListedModel = decodeBLAppsNetworkResponse(blAppsNetworkResponse)
            if (isChecksumValid(encryptedBlackListedModel, this.blAppsNetworkResponse.c)) {
                return Pair(encryptedBlackListedModel, null)
            }
        }

        return when (val response = basketRepository.getBlackListedApps()) {
            is NetworkResponse.Loading -> Pair(BlackListedModel.INVALID, FraudType.ApiError)
            is NetworkResponse.Success -> {
                val blAppsResponse = response.value

                // All three fields must be non-blank, though ex is not read anywhere else here.
                if (blAppsResponse.c.isBlank() || blAppsResponse.p.isBlank() || blAppsResponse.ex.isBlank()) {
                    Pair(BlackListedModel.INVALID, FraudType.NetworkCallManipulated)
                } else {
                    // Stored before the checksum test, so a response that fails it is still
                    // cached, then re-checked and skipped on the next call.
                    this.blAppsNetworkResponse = blAppsResponse
                    val encryptedBlackListedModel = decodeBLAppsNetworkResponse(blAppsResponse)
                    val isHashValid = isChecksumValid(encryptedBlackListedModel, blAppsResponse.c)
                    if (isHashValid) {
                        Pair(encryptedBlackListedModel, null)
                    } else {
                        Pair(BlackListedModel.INVALID, FraudType.NetworkCallManipulated)
                    }
                }
            }

            else -> Pair(BlackListedModel.INVALID, FraudType.ApiError)
        }
    }

    private fun isChecksumValid(value: BlackListedModel, checksum: String): Boolean {
        // Builds each package followed by a comma, then appCount and a comma, then a fixed suffix;
        // packages [a, b] with appCount 2 give "a,b,2," plus the suffix, so a reordered list
        // hashes differently.
        var checksumInput = ""
        value.packages.forEach {
            checksumInput += "$it,"
        }
        checksumInput += "${value.appCount},"
        checksumInput += "CHECKSUM_SALT_PLACEHOLDER"
        // Exact string equality, so the sent checksum must match the hex form EncryptionUtils
        // produces, including letter case.
        return with(EncryptionUtils) { checksumInput.sha256() } == checksum
    }

    private fun decodeBLAppsNetworkResponse(blAppsNetworkResponse: BLAppsNetworkResponse): BlackListedModel {
        // The payload is URL-safe Base64 of UTF-8 JSON; malformed Base64 or JSON gives INVALID,
        // which fails the checksum and so reads as a manipulated response.
        return runCatching {
            val decodedBytes = Base64.decode(blAppsNetworkResponse.p, Base64.URL_SAFE)
            val decodedString = decodedBytes.toString(Charsets.UTF_8)
            Gson().fromJson(decodedString, BlackListedModel::class.java)
        }.getOrDefault(BlackListedModel.INVALID)
    }

}
