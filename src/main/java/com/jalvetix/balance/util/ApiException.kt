/*
 * Error carrying a numeric code and the response's message alongside the exception text.
 */
package com.jalvetix.balance.util

class ApiException(val code: Int, val responseMessage: String, message: String) : Exception(message)
