/*
 * Callback for one asynchronous result: onSuccess carries the value and onError carries the
 * failure.
 */
package co.belrovel.onereader.repository

import co.belrovel.onereader.data.error.ReaderError

interface BaseListener<T> {
    fun onSuccess(result: T)
    fun onError(error: ReaderError)
}
