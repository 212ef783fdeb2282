/*
 * Declares an empty singleton object with no members.
 */
package app.earn.money.online.bharat.cash.utils

object SessionUtils
