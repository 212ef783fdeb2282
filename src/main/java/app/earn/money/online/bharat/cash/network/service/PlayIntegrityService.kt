/*
 * Declares POST endpoints that send a Play Integrity token body, either to log it or to request a
 * verdict; both return Unit, so no response body is read.
 */
package app.earn.money.online.bharat.cash.network.service

import app.earn.money.online.bharat.cash.models.PlayIntegrityToken
import retrofit2.http.Body
import retrofit2.http.POST

interface PlayIntegrityService {

    @POST("v1/bouncer/integrity/log")
    suspend fun log(@Body playIntegrityToken: PlayIntegrityToken)

    @POST("v1/bouncer/integrity/get")
    suspend fun getVerdict(@Body playIntegrityToken: PlayIntegrityToken)
}
