/*
 * Runs a suspending network call on a given dispatcher and turns its outcome into a
 * NetworkResponse instead of letting exceptions escape. A normal return becomes a success. An
 * HttpException becomes a network error carrying the HTTP code and an ErrorResponse, which is
 * parsed from the error body for most codes. Any other throwable becomes a network error with a
 * null code and a generic message. convertErrorBody does the parsing with Gson and falls back to
 * the generic message when the body is missing or unreadable.
 */
package app.earn.money.online.bharat.cash.utils

import app.earn.money.online.bharat.cash.network.model.ErrorResponse
import app.earn.money.online.bharat.cash.network.model.NetworkResponse

import com.google.gson.GsonBuilder

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

import retrofit2.HttpException

object SafeApiCall {
    suspend fun <T> safeApiCall(
        dispatcher: CoroutineDispatcher,
        apiCall: suspend () -> T
    ): NetworkResponse<T> {
        return withContext(dispatcher) {
            try {
                NetworkResponse.success(apiCall.invoke())
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                if (throwable is HttpException) {
                    when (throwable.code()) {
                        // 404 is matched before the 201..502 range, so a 404 never has its body
                        // parsed and always gets the generic message.
                        404 -> {
                            NetworkResponse.networkError(
                                code = throwable.code(),
                                error = ErrorResponse(
                                    "SOMETHING_WRONG_ERROR"
                                ),
                            )
                        }

                        in 201..502 -> {
                            // For example, a 401 or 500 response lands here and its error body is
                            // parsed into ErrorResponse, while a 503 falls through to the else
                            // branch.
                            NetworkResponse.networkError(
                                code = throwable.code(),
                                error = convertErrorBody(throwable),
                            )
                        }

                        else -> {
                            NetworkResponse.networkError(
                                code = throwable.code(),
                                error = ErrorResponse(
                                    "SOMETHING_WRONG_ERROR",
                                ),
                            )
                        }
                    }
                } else {
                    // Any throwable that isn't an HttpException has no status code, so code is
                    // null.
                    NetworkResponse.networkError(
                        code = null,
                        error = ErrorResponse(
                            "SOMETHING_WRONG_ERROR",
                        ),
                    )
                }
            }
        }
    }

    private fun getErrorCodes(errorBody: String): ErrorResponse? {
        return try {
            GsonBuilder().create().fromJson(errorBody, ErrorResponse::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            ErrorResponse(
                "Something went wrong",
                -1
            )
        }
    }

    internal fun convertErrorBody(throwable: HttpException): ErrorResponse? {
        return try {
            // The error body is read into a string once here. A missing response or body yields
            // null, which leads to the generic message.
            val errorBody = throwable.response()?.errorBody()?.string()
            return if (errorBody == null) {
                ErrorResponse(
                    "SOMETHING_WRONG_ERROR",
                )
            } else {
                GsonBuilder().create().fromJson(errorBody, ErrorResponse::class.java)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            ErrorResponse(
                "SOMETHING_WRONG_ERROR",
            )
        }
    }

    private fun getErrorCodes(throwable: HttpException): ErrorResponse? {
        return try {
            val errorBody = throwable.response()?.errorBody()?.string()
            return if (errorBody == null) {
                ErrorResponse(
                    "SOMETHING_WRONG_ERROR",
                )
            } else {
                GsonBuilder().create().fromJson(errorBody, ErrorResponse::class.java)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            ErrorResponse(
                "SOMETHING_WRONG_ERROR",
            )
        }
    }
}
