/*
 * Builds the client version string and the retry logic for backend calls. retryWithBackoff pairs
 * each upstream error with a running count. It rethrows once the count reaches the limit or the
 * error is an HTTP 404, and otherwise delays through ExponentialBackoff. The extension forms all
 * delegate to it unchanged.
 */
package com.jalvetix.balance.util

import android.os.Build
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import retrofit2.HttpException
import timber.log.Timber

private fun buildUserAgent(): String {
    // Release, then SDK level, then a fixed version and build: release 10 at SDK 29 gives 10-29
    // 1.6.0-254.
    return String.format("%s-%s %s-%s", Build.VERSION.RELEASE, Build.VERSION.SDK_INT, "1.6.0", 254)
}

fun getUserAgent(): String {
    return buildUserAgent()
}

fun retryWithBackoff(error: Observable<Throwable>, maxRetries: Int = 3): Observable<Long> {
    return error
            .zipWith(
                    Observable.range(1, maxRetries),
                    BiFunction { t: Throwable, i: Int ->
                        Timber.w(t, "Backend call failed, retry count = %s, msg = %s", i, t.message)
                        // With the default of 3, the first two failures wait 5 and 25 seconds and
                        // the third is rethrown, ending the stream with that error. With
                        // maxRetries 1 the first failure is rethrown.
                        if (i == maxRetries || t.isNotFound()) throw t
                        i
                    })
            .flatMap(ExponentialBackoff)
}

/**
 * Only a Retrofit HttpException with status 404 counts, so network errors and other statuses are
 * retried.
 */
private fun Throwable.isHttpNotFound() = this is HttpException && this.code() == 404

fun Throwable.isNotFound(): Boolean {
    return isHttpNotFound()
}

// The forms callers use for the retry above
@JvmName("retryWithBackoffOf")
fun Observable<Throwable>.retryWithBackoff(maxRetries: Int = 3): Observable<Long> = retryWithBackoff(this, maxRetries)

fun Observable<Throwable>.withRetries(maxRetries: Int): Observable<Long> = retryWithBackoff(this, maxRetries)

fun retryOnError(error: Observable<Throwable>): Observable<Long> = retryWithBackoff(error)
