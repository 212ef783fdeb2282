/*
 * Gathers a set of device and app identifiers into one TrackingData for the caller.
 * getTrackingInfo is the only method here that fills every field. It awaits the advertising-id and
 * App Set lookups, which run on the IO dispatcher and hand back a CompletableDeferred that a
 * callback completes. It then reads the GSF id, the secure Android id, a SHA-256 hash of a
 * MediaDrm property, the build strings, the package name and the package list from
 * AppographyUtils. Each lookup that can fail is caught on its own, so a failure leaves that field
 * at its TrackingData default while the rest still fill.
 */
package app.earn.money.online.bharat.cash.utils

import android.database.Cursor
import android.media.MediaDrm
import android.net.Uri
import android.os.Build
import android.provider.Settings

import app.earn.money.online.bharat.cash.BaseApplication
import app.earn.money.online.bharat.cash.models.TrackingData
import app.earn.money.online.bharat.cash.utils.appography.AppographyUtils

import java.security.MessageDigest
import java.util.UUID

import androidx.ads.identifier.AdvertisingIdInfo

import com.google.android.gms.appset.AppSet
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.withContext

object DeviceIdentificationUtils {

  /**
   * Tracking data includes all the user's device identification like advertisement id, android id,
   * app set id, device name etc.
   */
  suspend fun getTrackingInfo(): TrackingData {
    val trackingData = TrackingData()
    try {
      // A thrown or failed deferred also skips the next line, so advId stays at its default
      // whenever gaId does.
      trackingData.gaId = getUserGaId().await()
      trackingData.advId = trackingData.gaId
    } catch (ignore: Exception) {
    }

    try {
      trackingData.appSetId = getAppSetId().await()
    } catch (ignore: Exception) {
    }
    try {
      val gsfAndroidId = getGsfAndroidId()
      // A null result becomes an empty string, while an exception from the query leaves the field
      // untouched.
      trackingData.gsfId = gsfAndroidId ?: ""
    } catch (ignore: Exception) {
    }
    trackingData.androidId = getAndroidUUID()
    trackingData.drmId = getMediaDRMId()
    trackingData.deviceModel = getUserDeviceName()
    trackingData.packageId = BaseApplication.application.packageName
    trackingData.currentInstalledApps = AppographyUtils.getAllPackages(false)
    return trackingData
  }

  /**
   * Fetch the advertisement id with the help of Google Play service [AdvertisingIdClient]. If it is
   * not available then with [androidx.ads.identifier.AdvertisingIdClient]. [AdvertisingIdClient]
   * can only be used from worker thread as this is a blocking call.
   *
   * @return a [CompletableDeferred] which should have the user's advertisement id in String
   */
  suspend fun getUserGaId(): CompletableDeferred<String> =
      withContext(Dispatchers.IO) {
        // This is returned before the fallback callback fires, so the caller's await is what
        // actually waits for the androidx result.
        val resultDeferred = CompletableDeferred<String>()
        // A blank id from Play services counts as missing and sends the call to the androidx
        // fallback below.
        val gaId =
            AdvertisingIdClient.getAdvertisingIdInfo(BaseApplication.application).id
                ?: ""
        if (gaId.isNotEmpty()) {
          resultDeferred.completeWith(Result.success(gaId))
        } else {
          val futureAdvertisingId =
              androidx.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(
                  BaseApplication.application
              )
          Futures.addCallback(
              futureAdvertisingId,
              object : FutureCallback<AdvertisingIdInfo> {
                override fun onSuccess(result: AdvertisingIdInfo?) {
                  // Null info and an empty id both fail the deferred, so this path never stores an
                  // empty gaId in getTrackingInfo.
                  if (result == null || result.id.isNullOrEmpty()) {
                    resultDeferred.completeWith(
                        Result.failure(
                            IllegalStateException("Unable to fetch user's gaId")
                        )
                    )
                  } else {
                    resultDeferred.completeWith(Result.success(result.id!!))
                  }
                }

                override fun onFailure(t: Throwable) {
                  resultDeferred.completeWith(Result.failure(t))
                }
              },
              Dispatchers.IO.asExecutor(),
          )
        }
        return@withContext resultDeferred
      }

  // Fetches the App Set Id from Google Play services.
  private suspend fun getAppSetId(): CompletableDeferred<String> =
      withContext(Dispatchers.IO) {
        val resultDeferred = CompletableDeferred<String>()
        // The listener completes the deferred later, after withContext has already returned it to
        // the caller.
        AppSet.getClient(BaseApplication.application).appSetIdInfo.addOnCompleteListener {
          if (it.isSuccessful) {
            resultDeferred.completeWith(Result.success(it.result.id))
          } else {
            resultDeferred.completeWith(
                Result.failure(IllegalStateException("Unable to fetch App Set Id."))
            )
          }
        }
        return@withContext resultDeferred
      }

  private fun getGsfAndroidId(): String? {
    val URI = "content://com.google.android.gsf.gservices"
    val ID_KEY = "android_id"
    val params = arrayOf(ID_KEY)
    // The key goes in as a selection argument, and the code then expects one row whose second
    // column is a decimal long.
    val cursor: Cursor? =
        BaseApplication.application.contentResolver.query(Uri.parse(URI), null, null, params, null)
    // An empty result or fewer than two columns closes the cursor and throws. A null cursor is
    // handled by the throw inside the try below.
    if (cursor != null && (!cursor.moveToFirst() || cursor.columnCount < 2)) {
      if (!cursor.isClosed) cursor.close()
      throw Exception("Fetching GSF failed.")
    }
    return try {
      if (cursor == null) throw Exception("Fetching GSF failed.")
      // Converts decimal to hex, so "255" becomes "ff". A non-numeric value raises
      // NumberFormatException, which is caught below to close the cursor before rethrowing as a
      // plain Exception.
      val gsfId = java.lang.Long.toHexString(cursor.getString(1).toLong())
      if (!cursor.isClosed) cursor.close()
      gsfId
    } catch (e: NumberFormatException) {
      if (!cursor!!.isClosed) cursor.close()
      throw Exception("Fetching GSF failed.")
    }
  }

  fun getAndroidUUID(): String {
    return Settings.Secure.getString(BaseApplication.application.contentResolver, Settings.Secure.ANDROID_ID)
  }

  fun getUserDeviceName(): String {
    val manufacturer = Build.MANUFACTURER
    val brand = Build.BRAND
    val model = Build.MODEL
    // The parts are joined with hyphens, so manufacturer "Acme", brand "Acme" and model "X1" give
    // "Acme-Acme-X1".
    return "$manufacturer-$brand-$model"
  }

  private fun getMediaDRMId(): String {
    val WIDEVINE_UUID = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)
    val wvDrm: MediaDrm
    var mediaDrmId: ByteArray? = null
    try {
      wvDrm = MediaDrm(WIDEVINE_UUID)
      // The finally releases the MediaDrm whether or not the property read throws, and any
      // exception leaves mediaDrmId null.
      mediaDrmId = try { wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID) } finally { wvDrm.release() }
    } catch (e: Exception) {}
    if (mediaDrmId != null) {
      // Only the SHA-256 hash of the raw property bytes is returned, as a hex string, never the
      // bytes themselves.
      val digest: MessageDigest = MessageDigest.getInstance("SHA-256")
      digest.update(mediaDrmId)
      val hash = digest.digest()
      return hash.toHexString()
    }

    // The result is an empty string when the MediaDrm could not be created or its property could
    // not be read.
    return ""
  }
}
