/*
 * Outcome of a repository call: data or an error.
 */
package com.lanvavia.jinmangxingqiu.data.repository

sealed interface ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>
    /**
     * Typed as Nothing, so one Error fits any ApiResult<T>.
     */
    data class Error(val message: String, val code: Int? = null) : ApiResult<Nothing>
}
