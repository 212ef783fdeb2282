/*
 * Names the offerwall providers the code can choose between.
 */
package app.earn.money.online.bharat.cash.models

enum class OfferwallProvider {
    BITLABS,
    ADJOE,
}
