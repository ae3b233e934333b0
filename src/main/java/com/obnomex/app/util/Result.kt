package com.obnomex.app.util

/**
 * Result of an operation: loading, success with data or error with exception
 */
sealed class Result<out R> {

    /**
     * Result is sealed, so a `when` over it needs no else branch.
     */
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val exception: Throwable) : Result<Nothing>()
    object Loading : Result<Nothing>()

    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[exception=$exception]"
            // Loading is a singleton object, so this branch matches by equality, not by type.
            Loading -> "Loading"
        }
    }
}
