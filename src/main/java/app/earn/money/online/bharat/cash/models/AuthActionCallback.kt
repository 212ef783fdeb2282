/*
 * Declares a sign-out action and a sign-in action that takes the provider as a string.
 */
package app.earn.money.online.bharat.cash.models

interface AuthActionCallback {
    fun signOut()
    fun signIn(authProvider: String)
}
