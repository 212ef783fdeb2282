/*
 * Wraps the two Play Integrity endpoints so that each raw token string is boxed into a
 * PlayIntegrityToken and sent through SafeApiCall on the injected dispatcher.
 */
package app.earn.money.online.bharat.cash.network.repository

import app.earn.money.online.bharat.cash.models.PlayIntegrityToken
import app.earn.money.online.bharat.cash.network.model.NetworkResponse
import app.earn.money.online.bharat.cash.network.service.PlayIntegrityService
import app.earn.money.online.bharat.cash.utils.SafeApiCall
import kotlinx.coroutines.CoroutineDispatcher

class PlayIntegrityRepository(
    private val playIntegrityService: PlayIntegrityService,
    private val dispatcher: CoroutineDispatcher,
) {

    suspend fun log(token: String): NetworkResponse<Unit> = SafeApiCall.safeApiCall(dispatcher) {
        playIntegrityService.log(PlayIntegrityToken(token))
    }

    /**
     * The service call returns Unit, so the NetworkResponse<Unit> is the only outcome callers get,
     * with no verdict data.
     */
    suspend fun getVerdict(token: String): NetworkResponse<Unit> = SafeApiCall.safeApiCall(dispatcher) {
        playIntegrityService.getVerdict(PlayIntegrityToken(token))
    }
}
