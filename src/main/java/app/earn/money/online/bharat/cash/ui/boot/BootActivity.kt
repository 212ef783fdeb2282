/*
 * Runs a startup chain that ends by opening MainActivity with this activity's intent extras. After
 * remote config values activate it calls the view model's initialize, and the LiveData observers
 * drive the rest in order: a profile ID success is stored and triggers the attribution call, whose
 * result goes to AttributionClient and then leads to a Play Integrity verdict request or straight
 * to deep-link validation, and a deep-link redirection launches the web app. A 423 verdict instead
 * sends the user to a suspicious-device page. The binding field is shared by every step and must
 * be set before setContentView, because the color override reads it.
 */
package app.earn.money.online.bharat.cash.ui.boot

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.os.bundleOf
import app.earn.money.online.bharat.cash.BaseApplication
import app.earn.money.online.bharat.cash.R
import app.earn.money.online.bharat.cash.attribution.AttributionClient
import app.earn.money.online.bharat.cash.databinding.ActivityBootBinding
import app.earn.money.online.bharat.cash.network.model.NetworkResponse
import app.earn.money.online.bharat.cash.ui.base.BaseActivity
import app.earn.money.online.bharat.cash.ui.web.MainActivity
import app.earn.money.online.bharat.cash.utils.Preferences
import app.earn.money.online.bharat.cash.utils.analytics.AnalyticsEvents
import app.earn.money.online.bharat.cash.utils.analytics.AnalyticsEventsLogger
import app.earn.money.online.bharat.cash.utils.remoteconfig.RemoteConfigHelper
import app.earn.money.online.bharat.cash.utils.toast
import org.koin.android.ext.android.inject

/**
 * BootActivity performs boot related initialization tasks and redirects the user to
 * [MainActivity] based on the results of these tasks. Additionally, it sends analytics reports.
 */
class BootActivity : BaseActivity() {
    private lateinit var binding: ActivityBootBinding
    private val viewModel by inject<BootViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must precede setContentView: the base class calls updateAppColorSchema first, and the
        // override below reads binding, which would throw UninitializedPropertyAccessException if
        // still unset.
        binding = ActivityBootBinding.inflate(layoutInflater)
        setContentView(binding.root)
        boot()
    }

    /**
     * Resets the screen to its loading state and restarts the whole chain from remote config
     * activation.
     */
    private fun boot() {
        binding.loaderView.visibility = View.VISIBLE
        binding.errorTv.visibility = View.GONE
        binding.btnRetry.visibility = View.GONE

        // On a false result the chain stops here, and only the retry button restarts it.
        RemoteConfigHelper.activateValues() { isActivateSuccess ->
            if (isActivateSuccess) {
                viewModel.initialize()
            } else {
                binding.loaderView.visibility = View.GONE
                binding.errorTv.setText(getString(R.string.something_went_wrong_please_retry))
                binding.errorTv.visibility = View.VISIBLE
                binding.btnRetry.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Works even though it runs before super.setContentView, because binding is inflated in
     * onCreate before setContentView is called. The error text reuses the progress color.
     */
    override fun updateAppColorSchema() {
        super.updateAppColorSchema()
        binding.root.setBackgroundColor(
            Color.parseColor(
                Preferences.appColorSchema.defaultBackground
            )
        )
        binding.loaderView.setIndicatorColor(
            Color.parseColor(
                Preferences.appColorSchema.circularProgress
            )
        )
        binding.errorTv.setTextColor(
            Color.parseColor(
                Preferences.appColorSchema.circularProgress
            )
        )
        binding.btnRetry.setTextColor(
            Color.parseColor(
                Preferences.appColorSchema.buttonText
            )
        )
        binding.btnRetry.setBackgroundColor(
            Color.parseColor(
                Preferences.appColorSchema.button
            )
        )
    }

    override fun setupViewClickListeners() {
        // This listener restarts from boot; the integrity failure branches replace it, so later
        // retries repeat only the verdict check.
        binding.btnRetry.setOnClickListener {
            boot()
        }
    }

    override fun setupViewModelObservers() {
        //noinspection all
        viewModel.generatedProfileID.observe(this) { networkResponse ->
            when (networkResponse) {
                is NetworkResponse.Loading -> {
                    binding.loaderView.visibility = View.VISIBLE
                    binding.btnRetry.visibility = View.GONE
                }

                is NetworkResponse.Success -> {
                    // The stored ID is what the Play Integrity analytics events later send as
                    // profile_id.
                    Preferences.noAuthProfileId = networkResponse.value.profileId
                    // The result arrives through attributionResponse below.
                    viewModel.callAttributionApi()
                }

                is NetworkResponse.NetworkError -> {
                    binding.loaderView.visibility = View.GONE
                    binding.btnRetry.visibility = View.VISIBLE
                    toast("Something went wrong. Try again.", Toast.LENGTH_SHORT)
                }

                else -> {
                    // Any other non-success state is handled the same as a network error, and
                    // retry reruns boot from remote config.
                    binding.loaderView.visibility = View.GONE
                    binding.btnRetry.visibility = View.VISIBLE
                    toast("Something went wrong. Try again.", Toast.LENGTH_SHORT)
                }
            }
        }

        //noinspection all
        viewModel.attributionResponse.observe(this) { attributionPassed ->
            if (attributionPassed)
                // A false result is passed to createNewReminder but does not stop the boot chain;
                // both branches continue below.
                AttributionClient.attributionPassed()
            else
                AttributionClient.createNewReminder(BaseApplication.application)

            // The remote flag decides whether the verdict step runs at all; when it is off,
            // deep-link validation runs directly on this activity's intent.
            if (RemoteConfigHelper.isPlayIntegrityCheckEnabled())
                viewModel.checkPlayIntegrityVerdict()
            else
                viewModel.validateDeepLinkFromIntent(intent)
        }

        //noinspection all
        viewModel.getPlayIntegrityVerdict.observe(this) { networkResponse ->
            when (networkResponse) {
                is NetworkResponse.Loading -> {
                    binding.loaderView.visibility = View.VISIBLE
                    binding.errorTv.visibility = View.GONE
                }

                is NetworkResponse.Success -> {
                    // Deep-link validation is requested before the allowed event is logged, and
                    // its outcome arrives through deepLinkRedirection.
                    viewModel.validateDeepLinkFromIntent(intent)
                    AnalyticsEventsLogger.logEvent(
                        AnalyticsEvents.PLAY_INTEGRITY_ACCESS_ALLOWED, bundleOf(
                            "profile_id" to Preferences.noAuthProfileId
                        )
                    )
                }

                is NetworkResponse.NetworkError -> {
                    binding.loaderView.visibility = View.GONE

                    // Only code 423 is treated as a blocked device: the blocked event is logged,
                    // the user goes to the suspicious-device page without a retry option, and the
                    // observer returns.
                    when (networkResponse.code) {
                        // Device is blocked by the integrity check
                        423 -> {
                            AnalyticsEventsLogger.logEvent(
                                AnalyticsEvents.PLAY_INTEGRITY_ACCESS_BLOCKED, bundleOf(
                                    "profile_id" to Preferences.noAuthProfileId
                                )
                            )
                            proceedWithWebActivity("https://webapp.example//suspicious-device")
                            return@observe
                        }

                        else -> {
                            binding.errorTv.visibility = View.VISIBLE
                            // Shows the server's error text, falling back to the localized message
                            // when either error or its text is null.
                            binding.errorTv.text = networkResponse.error?.error
                                ?: getString(R.string.encountered_an_error_while_validating_your_devices_confidence_level_click_the_button_below_to_retry)
                            binding.btnRetry.visibility = View.VISIBLE
                            // Replacing the boot listener means retrying here repeats only the
                            // verdict request and keeps the profile ID already stored.
                            binding.btnRetry.setOnClickListener {
                                viewModel.checkPlayIntegrityVerdict()
                            }
                        }
                    }
                }

                else -> {
                    // Non-network failures show the same localized message and the same
                    // verdict-only retry.
                    binding.loaderView.visibility = View.GONE
                    binding.errorTv.visibility = View.VISIBLE
                    binding.errorTv.setText(getString(R.string.encountered_an_error_while_validating_your_devices_confidence_level_click_the_button_below_to_retry))
                    binding.btnRetry.visibility = View.VISIBLE
                    binding.btnRetry.setOnClickListener {
                        viewModel.checkPlayIntegrityVerdict()
                    }
                }
            }
        }

        //noinspection all
        viewModel.deepLinkRedirection.observe(this) { appLink ->
            proceedWithWebActivity("https://webapp.example/", appLink)
        }
    }

    /**
     * Start the [MainActivity] and close this activity.
     * The extras of this activity's intent are passed along.
     *
     * @param webAppUrl The link of the webpage to launch.
     * @param appLink   Deferred deeplink, if any.
     */
    private fun proceedWithWebActivity(webAppUrl: String, appLink: String? = null) {
        // finish removes this activity from the back stack, so leaving MainActivity does not
        // return to the boot screen.
        MainActivity.startActivity(this, webAppUrl, appLink, intent.extras)
        finish()
    }
}
