/*
 * Enumerates sign-in providers; GOOGLE is the only constant.
 */
package app.earn.money.online.bharat.cash.models

enum class AuthProvider {
    GOOGLE
}
