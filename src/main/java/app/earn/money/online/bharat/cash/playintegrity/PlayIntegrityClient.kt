/*
 * Wraps the Play Integrity standard API in two cold flows that must run in order: one prepares a
 * token provider and the other requests tokens from it. The prepare flow stores the returned
 * provider in a shared mutable field, and the request flow reads that field. A token request
 * therefore only works after a prepare flow has emitted Success. Each flow builds its request,
 * registers success and failure listeners on the returned task, and emits one state for the
 * outcome. Failures pass through an error-code mapper that turns integrity error codes into
 * localized messages, and neither flow closes itself.
 */
package app.earn.money.online.bharat.cash.playintegrity

import android.app.Application
import app.earn.money.online.bharat.cash.BaseApplication
import app.earn.money.online.bharat.cash.R
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityException
import com.google.android.play.core.integrity.StandardIntegrityManager
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest
import com.google.android.play.core.integrity.model.StandardIntegrityErrorCode
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class PlayIntegrityClient(
    private val application: Application
) {
    /**
     * Created once per client instance at construction, so every prepare call on this client
     * reuses the same manager.
     */
    private var standardIntegrityManager: StandardIntegrityManager = IntegrityManagerFactory.createStandard(BaseApplication.application)
    // Google Cloud project number of the Play Integrity project: the Firebase project's number,
    // which its options carry as the sender id
    private val cloudProjectNumber = application.getString(R.string.gcm_defaultSenderId).toLong()
    /**
     * Null until a prepare flow succeeds, and each later successful prepare overwrites it.
     * requestIntegrityToken dereferences it with !!, so it throws NullPointerException if no
     * prepare has succeeded first.
     */
    var integrityTokenProvider: StandardIntegrityTokenProvider? = null



    /**
     * Each collection sends a fresh prepare request and emits one state, either Success or Failed.
     * The flow then stays open until the collector cancels.
     */
    fun prepareIntegrityTokenProvider(): Flow<TokenProviderStates> =
        callbackFlow {

            val request = PrepareIntegrityTokenRequest.builder()
                .setCloudProjectNumber(cloudProjectNumber)
                .build()
            // Register a listener for the result and a listener for any errors.
            standardIntegrityManager.prepareIntegrityToken(request)
                .addOnSuccessListener { tokenProvider: StandardIntegrityTokenProvider ->
                    // Store the provider for later use.
                    integrityTokenProvider = tokenProvider
                    // trySend is used instead of send because the listeners are plain callbacks,
                    // not suspending code. Its result is ignored, so a state sent after the
                    // collector has cancelled is dropped without notice.
                    trySend(TokenProviderStates.Success)
                }
                .addOnFailureListener { exception ->
                    // Handle failure.
                    trySend(
                        TokenProviderStates.Failed(
                            getErrorText(exception) ?: BaseApplication.application.getString(R.string.failed_to_prepare_token_provider)
                        )
                    )
                }

            // callbackFlow throws IllegalStateException if its block returns without awaitClose.
            // Because nothing here calls close, the flow never completes on its own, so collectors
            // must cancel it or take only the first value.
            awaitClose()
        }


    /**
     * Needs a provider from an earlier successful prepare. Every token carries the same constant
     * request hash, which is well under the 500-byte limit mentioned in the error texts below.
     */
    fun requestIntegrityToken(): Flow<TokenRequestStates> = callbackFlow {
        // Request integrity token on each consequent call.
        val integrityTokenRequest =
            StandardIntegrityTokenRequest.builder()
                .setRequestHash("Calling from incent app")
                .build()

        // If no provider exists, the NullPointerException is thrown inside the flow's producer. It
        // reaches the collector as an exception, not as a Failed state.
        val integrityTokenResponse = integrityTokenProvider!!.request(integrityTokenRequest)
        integrityTokenResponse
            .addOnSuccessListener { response ->
                val token = response.token()
                // The token string is emitted unchanged; this client neither decodes nor checks
                // it.
                trySend(TokenRequestStates.Success(token))
            }.addOnFailureListener { exception ->

                trySend(
                    TokenRequestStates.Failed(
                        getErrorText(exception) ?: application.getString(R.string.failed_to_generate_token)
                    )
                )
            }


        // Keeps the flow open after its single emission, exactly as in the prepare flow.
        awaitClose()
    }

    /**
     * Maps StandardIntegrityException error codes to string resources. Any other exception type,
     * and any code not listed, falls back to the generic prepare-failure text, even when called
     * from the token request flow. For example, an exception with NETWORK_ERROR returns the
     * no-network message, while an IOException returns the prepare-failure text.
     */
    private fun getErrorText(
        exception: Exception,
    ): String {
        if (exception is StandardIntegrityException) {
            return when (exception.errorCode) {
                StandardIntegrityErrorCode.GOOGLE_SERVER_UNAVAILABLE ->
                    application.getString(R.string.unknown_internal_google_server_error_retry_after_some_time)

                StandardIntegrityErrorCode.INTERNAL_ERROR ->
                    application.getString(R.string.unknown_internal_error_please_try_retrying_after_some_time)

                StandardIntegrityErrorCode.TOO_MANY_REQUESTS ->
                    application.getString(R.string.the_calling_app_is_making_too_many_requests_to_the_api_and_hence_is_throttled_retry_after_some_time)

                StandardIntegrityErrorCode.CLOUD_PROJECT_NUMBER_IS_INVALID ->
                    application.getString(R.string.the_provided_cloud_project_number_is_invalid_use_the_cloud_project_number_which_can_be_found_in_project_info_in_your_google_cloud_console_for_the_cloud_project_where_play_integrity_api_is_enabled)

                StandardIntegrityErrorCode.NETWORK_ERROR ->
                    application.getString(R.string.no_available_network_is_found_verify_your_connection)

                StandardIntegrityErrorCode.APP_NOT_INSTALLED ->
                    application.getString(R.string.the_calling_app_is_not_installed_something_is_wrong_possibly_an_attack_non_actionable)

                StandardIntegrityErrorCode.APP_UID_MISMATCH ->
                    application.getString(R.string.the_calling_app_uid_user_id_does_not_match_the_one_from_package_manager_something_is_wrong_possibly_an_attack_non_actionable)

                StandardIntegrityErrorCode.PLAY_SERVICES_NOT_FOUND ->
                    application.getString(R.string.play_services_is_not_available_or_version_is_too_old_please_install_or_update_play_services)

                StandardIntegrityErrorCode.PLAY_SERVICES_VERSION_OUTDATED ->
                    application.getString(R.string.play_services_needs_to_be_updated_please_update_google_play_services)

                StandardIntegrityErrorCode.PLAY_STORE_NOT_FOUND ->
                    application.getString(R.string.no_play_store_app_is_found_on_device_or_no_official_version_is_installed_please_install_an_official_and_recent_version_of_play_store)

                StandardIntegrityErrorCode.API_NOT_AVAILABLE ->
                    application.getString(R.string.your_play_store_version_might_be_old_please_update_play_store)

                StandardIntegrityErrorCode.PLAY_STORE_VERSION_OUTDATED ->
                    application.getString(R.string.the_play_store_needs_to_be_updated_please_update_the_google_play_store)

                StandardIntegrityErrorCode.CANNOT_BIND_TO_SERVICE ->
                    application.getString(R.string.binding_to_the_service_in_the_play_store_has_failed_this_can_be_due_to_having_an_old_play_store_version_installed_on_the_device_or_device_memory_is_overloaded_please_update_play_store_or_retry_this_after_some_time)

                StandardIntegrityErrorCode.CLIENT_TRANSIENT_ERROR ->
                    application.getString(R.string.there_was_a_transient_error_in_the_client_device_retry_after_some_time_if_this_persists_consider_you_device_as_compromised)

                StandardIntegrityErrorCode.REQUEST_HASH_TOO_LONG ->
                    application.getString(R.string.the_provided_request_hash_is_too_long_the_request_hash_length_must_be_less_than_500_bytes_try_retrying_after_some_time)

                StandardIntegrityErrorCode.INTEGRITY_TOKEN_PROVIDER_INVALID ->
                    application.getString(R.string.provider_is_invalid_please_try_retrying_after_some_time)

                else -> {
                    BaseApplication.application.getString(R.string.failed_to_prepare_token_provider)
                }
            }
        }else {
            return BaseApplication.application.getString(R.string.failed_to_prepare_token_provider)
        }
    }

    /**
     * States emitted by prepareIntegrityTokenProvider. Success carries no data because the
     * provider itself is stored in integrityTokenProvider.
     */
    sealed class TokenProviderStates {
        object Success : TokenProviderStates()
        data class Failed(
            val exceptionMsg: String
        ) : TokenProviderStates()
    }

    /**
     * States emitted by requestIntegrityToken. Success holds the raw token string, and Failed
     * holds a readable message produced by getErrorText.
     */
    sealed class TokenRequestStates {
        data class Success(
            val token: String
        ) : TokenRequestStates()

        data class Failed(
            val exceptionMsg: String
        ) : TokenRequestStates()
    }
}
