/*
 * Opens encrypted SharedPreferences on each invocation, protected by Preferences.mainKeyAlias.
 * Preference keys use deterministic AES-256-SIV, so the same name always encrypts the same way and
 * lookups still work. Values use AES-256-GCM.
 */
package app.earn.money.online.bharat.cash.utils

import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences

import app.earn.money.online.bharat.cash.BaseApplication

internal object SharedPreferencesProvider : () -> SharedPreferences {

    override fun invoke(): SharedPreferences {
        return EncryptedSharedPreferences.create(
            BaseApplication.application,
            "SharedPreferencesName",
            Preferences.mainKeyAlias,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
}
