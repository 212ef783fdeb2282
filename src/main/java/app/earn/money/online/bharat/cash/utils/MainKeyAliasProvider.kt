/*
 * Builds an AES-256-GCM MasterKey from the application context each time this object is invoked as
 * a function.
 */
package app.earn.money.online.bharat.cash.utils

import androidx.security.crypto.MasterKey

import app.earn.money.online.bharat.cash.BaseApplication

internal object MainKeyAliasProvider : () -> MasterKey {
    private val KEY_SCHEME = MasterKey.KeyScheme.AES256_GCM

    override fun invoke(): MasterKey {
        return MasterKey.Builder(BaseApplication.application)
            .setKeyScheme(KEY_SCHEME)
            .build()
    }
}
