/*
 * Runs the boot screen's startup work and publishes each outcome through LiveData for observers to
 * act on. initialize either asks for a new profile ID or, when one is already stored in
 * Preferences, goes straight to attribution, whose result lands in attributionResponse. A launch
 * intent is resolved first as a dynamic link, then through the app link extra, then through the
 * install referrer, ending with a referral URL or null in deepLinkRedirection.
 * checkPlayIntegrityVerdict prepares a token provider, requests a token and sends it to the
 * repository, posting a failure from any stage as a network error.
 */
package app.earn.money.online.bharat.cash.ui.boot

import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.earn.money.online.bharat.cash.BaseApplication
import app.earn.money.online.bharat.cash.attribution.AttributionClient
import app.earn.money.online.bharat.cash.attribution.InstallTrackingHelper
import app.earn.money.online.bharat.cash.callback.DynamicLinkCallback
import app.earn.money.online.bharat.cash.models.AppographyProfileResponse
import app.earn.money.online.bharat.cash.models.IntentConstants
import app.earn.money.online.bharat.cash.network.model.ErrorResponse
import app.earn.money.online.bharat.cash.network.model.NetworkResponse
import app.earn.money.online.bharat.cash.network.repository.PlayIntegrityRepository
import app.earn.money.online.bharat.cash.playintegrity.PlayIntegrityClient
import app.earn.money.online.bharat.cash.usecases.AttributionUseCase
import app.earn.money.online.bharat.cash.utils.AppUtils
import app.earn.money.online.bharat.cash.utils.Preferences
import app.earn.money.online.bharat.cash.utils.decodeText
import app.earn.money.online.bharat.cash.utils.dynamiclink.FirebaseDynamicLinkHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * All work runs in viewModelScope, so launched jobs are cancelled when the ViewModel is cleared;
 * results are set with postValue, which may be called from any thread.
 */
class BootViewModel(
        private val attributionUseCase: AttributionUseCase,
        private val playIntegrityClient: PlayIntegrityClient,
        private val playIntegrityRepository: PlayIntegrityRepository,
) : ViewModel() {



    /**
     * Receives loading at start, then the result of getProfileId only when no profile ID is
     * stored; with one stored it stays at loading and the outcome arrives through
     * attributionResponse instead.
     */
    private val _generatedProfileID = MutableLiveData<NetworkResponse<AppographyProfileResponse>>()
    val generatedProfileID: LiveData<NetworkResponse<AppographyProfileResponse>> = _generatedProfileID

    private val _attributionResponse = MutableLiveData<Boolean>()
    val attributionResponse: LiveData<Boolean> = _attributionResponse

    /**
     * Holds the redirect URL, or null when the chosen source did not supply all three referral
     * values, so observers must treat null as no deep link.
     */
    private val _deepLinkRedirection = MutableLiveData<String?>()
    val deepLinkRedirection: LiveData<String?> = _deepLinkRedirection

    /**
     * Carries the Play Integrity outcome: a network error with the failure message, or loading
     * followed by the repository verdict.
     */
    private val _getPlayIntegrityVerdict = MutableLiveData<NetworkResponse<Unit>>()
    val getPlayIntegrityVerdict: LiveData<NetworkResponse<Unit>> = _getPlayIntegrityVerdict

    fun initialize() {

        viewModelScope.launch {

                generateProfileID()

        }
    }

    /**
     * The dynamic link is tried first; only its failure leads on to the app link extra and then
     * the install referrer.
     */
    fun validateDeepLinkFromIntent(intent: Intent) {
        validateDeepLinkFromDynamicLink(intent)
    }

    private fun validateDeepLinkFromDynamicLink(intent: Intent) {
        viewModelScope.launch {
            FirebaseDynamicLinkHelper.resolveDynamicLink(intent, object :
                    DynamicLinkCallback {
                override fun onSuccess(url: String) {
                    _deepLinkRedirection.postValue(url)
                }

                override fun onFailed(exception: Exception?) {

                    // Any failure, including one with a null exception, moves on to the app link
                    // path, so deepLinkRedirection is still set by one of the two paths.
                    validateDeepLinkFromAppLink(intent)
                }
            })
        }
    }

    // Falls back to the app link data, then to the install referrer
    private fun validateDeepLinkFromAppLink(intent: Intent)
    {
        viewModelScope.launch {
            val dataUri = intent.getStringExtra(IntentConstants.DATA_URI)
            if(!dataUri.isNullOrBlank())
            {
                // Parse userId, userName, and referralCode
                val userId = dataUri.decodeText()?.toUri()?.getQueryParameter(DeepLinkConstants.USER_ID)
                val userName = dataUri.decodeText()?.toUri()?.getQueryParameter(DeepLinkConstants.USERNAME)
                val referralCode = dataUri.decodeText()?.toUri()?.getQueryParameter(DeepLinkConstants.REFERRAL_CODE)


                val url = buildReferralUrl(userId, userName, referralCode)
                _deepLinkRedirection.postValue(url)
            }
            else
            {
                // Execute the function and await the result; a referrer that can't be read gives
                // no values, and so no deep link
                val earlyInstallReferrerData = runCatching { InstallTrackingHelper.getInstallReferrerData().await() }.getOrDefault("")

                // Parse the referrer data
                val params = parseReferrerParameters(earlyInstallReferrerData)
                // Keys absent from the referrer give null here, so a referrer lacking any one of
                // the three posts null.
                val userId = params[DeepLinkConstants.USER_ID]
                val userName = params[DeepLinkConstants.USERNAME]
                val referralCode = params[DeepLinkConstants.REFERRAL_CODE]

                val url = buildReferralUrl(userId, userName, referralCode)
                _deepLinkRedirection.postValue(url)
            }
        }

    }
    /**
     * Returns a URL only when all three values are non-empty; any null or empty one gives null.
     * The query keeps the order userId, userName, referralCode because mapOf preserves insertion
     * order.
     */
    internal fun buildReferralUrl(userId : String?,userName : String?,referralCode : String?) : String? {
        if (!userId.isNullOrEmpty() &&
            !userName.isNullOrEmpty() &&
            !referralCode.isNullOrEmpty()
        ) {
            val url = "https://webview.example/referral?${
                appendUrlParameters(
                    mapOf(
                        DeepLinkConstants.USER_ID to userId, DeepLinkConstants.USERNAME to userName,
                        DeepLinkConstants.REFERRAL_CODE to referralCode
                    )
                )
            }"
            return url
        }
        return null
    }

    /**
     * Turns a query-style referrer string into key-value pairs; only values are URL-decoded, keys
     * are kept as written.
     */
    internal  fun parseReferrerParameters(referrer: String): Map<String, String> {
        val params = mutableMapOf<String, String>()
        referrer.split("&").forEach { param ->
            val keyValue = param.split("=")
            // Splits each pair on every '=' but keeps only the first two pieces, so "a=1&b" gives
            // {a=1, b=""} and "k=x=y" gives {k=x}. Values are URL-decoded, and a repeated key
            // keeps its last value. An empty referrer gives {""=""}.
            params[keyValue[0]] = if (keyValue.size > 1) Uri.decode(keyValue[1]) else ""
        }
        return params
    }

    private fun appendUrlParameters(parameters: Map<String, String>): String {
        // Values are URL-encoded and joined in map order. For example, userId 7, userName a b
        // and referralCode R1 give "userId=7&userName=a%20b&referralCode=R1".
        return parameters.entries.joinToString(separator = "&") { (key, value) ->
            "$key=${Uri.encode(value)}"
        }
    }

    private fun generateProfileID() {
        viewModelScope.launch {
            _generatedProfileID.postValue(NetworkResponse.loading())
            // A stored profile ID skips the profile request and goes straight to attribution.
            if (Preferences.noAuthProfileId.isNotBlank()) {
                callAttributionApi()
            } else {
                _generatedProfileID.postValue(attributionUseCase.getProfileId())
            }

        }
    }

    /**
     * Posts true when attribution was already tracked or when the first value from sendToBasket is
     * true, and false otherwise, including when any step throws.
     */
    fun callAttributionApi() {
        viewModelScope.launch {
            runCatching {
                if (AttributionClient.isAttributionTracked()) {
                    _attributionResponse.postValue(true)
                } else {
                    // Sends the stored profile ID with the app install time and waits only for the
                    // first value of the flow; an empty flow makes first throw, which ends in
                    // false.
                    val response = attributionUseCase.sendToBasket(
                        Preferences.noAuthProfileId, AppUtils.getAppInstallTime(
                            BaseApplication.application
                        )
                    ).first()
                    if (response) {
                        _attributionResponse.postValue(true)
                    } else {
                        _attributionResponse.postValue(false)
                    }
                }
            }.onFailure {
                _attributionResponse.postValue(false)
            }
        }
    }

    /**
     * Each stage waits only for the first emission of its flow; a failure at either stage posts a
     * network error with no body and that stage's exception message.
     */
    fun checkPlayIntegrityVerdict() {
        viewModelScope.launch {
            playIntegrityClient.prepareIntegrityTokenProvider().first().let {
                when (it) {
                    is PlayIntegrityClient.TokenProviderStates.Failed -> {
                        _getPlayIntegrityVerdict.postValue(
                            NetworkResponse.networkError(
                                null,
                                ErrorResponse(it.exceptionMsg)
                            )
                        )
                    }

                    PlayIntegrityClient.TokenProviderStates.Success -> {
                        // Reached only after the provider reports Success, because the token
                        // request depends on that preparation.
                        playIntegrityClient.requestIntegrityToken()
                            .first().apply {
                                when (this) {
                                    is PlayIntegrityClient.TokenRequestStates.Failed -> {
                                        _getPlayIntegrityVerdict.postValue(
                                            NetworkResponse.networkError(
                                                null,
                                                ErrorResponse(this.exceptionMsg)
                                            )
                                        )
                                    }

                                    is PlayIntegrityClient.TokenRequestStates.Success -> {
                                        getVerdict(this.token)
                                    }
                                }
                            }
                    }
                }
            }
        }
    }

    /**
     * Posts loading, then whatever the repository returns for the token, which becomes the last
     * value of getPlayIntegrityVerdict on this path.
     */
    private suspend fun getVerdict(token:String) {
        viewModelScope.launch {

            _getPlayIntegrityVerdict.postValue(NetworkResponse.loading())
            _getPlayIntegrityVerdict.postValue(
                playIntegrityRepository.getVerdict(
                    token
                )
            )
        }
    }


}
