/*
 * Shows the Play in-app review prompt in two asynchronous steps: a review request is made first,
 * and only if it succeeds is the returned ReviewInfo used to launch the prompt over the held
 * activity. isInProgress is set on entry and cleared when the request fails or the launched flow
 * completes.
 */
package app.earn.money.online.bharat.cash.utils.appreview

import android.app.Activity
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import org.koin.core.component.KoinComponent

class AppReviewManager(private val activity: Activity) : KoinComponent {
    private val manager: ReviewManager = ReviewManagerFactory.create(activity)
    private var isInProgress = false
    fun showReviewDialog() {
        isInProgress = true
        val requestReviewFlow = manager.requestReviewFlow()
        requestReviewFlow.addOnCompleteListener {
            if (it.isSuccessful) {
                val reviewInfo = it.result
                launchReviewFlow(reviewInfo!!)
            } else {
                isInProgress = false
            }
        }
    }

    private fun launchReviewFlow(reviewInfo: ReviewInfo) {
        isInProgress = true
        val flow = manager.launchReviewFlow(activity, reviewInfo)
        flow.addOnCompleteListener {
            // Completion fires whether or not the user left a review, since the Play review API
            // does not report that.
            isInProgress = false
        }
    }
}
