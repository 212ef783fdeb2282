package app.earn.money.online.bharat.cash.callback

/**
 * Receives either the created link's url or the failure, whose exception may be null.
 */
interface DynamicLinkCallback {
    /**
     * Callback method triggered when the link is created.
     *
     * @param url Passing the url
     */
    fun onSuccess(url: String)

    /**
     * Callback method triggered when creating the link fails.
     *
     * @param exception Passing the exception, if any
     */
    fun onFailed(exception: Exception? = null)
}
