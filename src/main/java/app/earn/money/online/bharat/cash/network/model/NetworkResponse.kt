/*
 * Represents a network call as loading, success carrying a value, or error, and a when over the
 * sealed type must handle all three.
 */
package app.earn.money.online.bharat.cash.network.model

sealed class NetworkResponse<T> {
    data class Loading<T>(val message: String) : NetworkResponse<T>()
    data class Success<T>(val value: T) : NetworkResponse<T>()
    /**
     * Both fields are optional, so an error may carry a code, a parsed body, both or neither.
     */
    data class NetworkError<T>(val code: Int? = null, val error: ErrorResponse? = null) : NetworkResponse<T>()

    companion object {
        fun <T> loading(message: String = ""): NetworkResponse<T> {
            return Loading(message)
        }

        fun <T> success(value: T): NetworkResponse<T> {
            return Success(value)
        }

        fun <T> networkError(code: Int? = null, error: ErrorResponse? = null): NetworkResponse<T> {
            return NetworkError(code, error)
        }
    }
}
