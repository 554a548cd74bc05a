/*
 * Holds the client settings that requests read, and builds the Gson converter and the two OkHttp
 * clients that carry them. The header fields are mutable and are read inside the interceptors each
 * time a request goes out. Assigning apiKey, bearerToken or language after a client is built
 * therefore still changes later requests. clientVersion is the exception: it is computed once, on
 * first use, from getUserAgent.
 */
package com.jalvetix.balance.util

import com.google.gson.GsonBuilder
import com.jalvetix.balance.BuildFlags
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.threeten.bp.LocalDateTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZonedDateTime
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Date
import java.util.concurrent.TimeUnit

object ApiConfig {
    /**
     * The backend's address is the system property balance.baseUrl where it is set (runs and tests point it at the
     * stand-in in stubs/backend), else the app's own backend. Read on each use, so a client built later sees a change.
     */
    val baseUrl: String
        /**
         * The getter is renamed on the JVM so that getBaseUrl below can exist without clashing
         * with the property's own generated getter.
         */
        @JvmName("baseUrlSetting") get() = System.getProperty("balance.baseUrl", "https://api.service.example/")

    fun getBaseUrl() = baseUrl

    var apiKey = ""
    var language: String? = null
    var authorization = ""
    var bearerToken: String? = null
    var userAgent = ""
    val clientVersion by lazy { getUserAgent() }

    fun createConverterFactory(): GsonConverterFactory {
        // DateDeserializer, registered next, takes over reading Date values. It has no serializer,
        // so writing a Date still uses the pattern set here.
        val gsonBuilder = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ssZZZZZ")
        gsonBuilder.registerTypeAdapter(Date::class.java, DateDeserializer())
        gsonBuilder.registerTypeAdapter(OffsetDateTime::class.java, OffsetDateTimeAdapter())
        gsonBuilder.registerTypeAdapter(LocalDateTime::class.java, LocalDateTimeAdapter())
        gsonBuilder.registerTypeAdapter(ZonedDateTime::class.java, ZonedDateTimeAdapter())
        return GsonConverterFactory.create(gsonBuilder.create())
    }

    /**
     * Timeouts are 15 seconds to connect and 20 each for a read or a write, the same in both
     * clients.
     */
    fun createHttpClient() = OkHttpClient.Builder()
            .apply {
                connectTimeout(15, TimeUnit.SECONDS)
                readTimeout(20, TimeUnit.SECONDS)
                writeTimeout(20, TimeUnit.SECONDS)

                addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val request = chain.request().newBuilder().apply {
                            // header() replaces any Authorization value already on the request.
                            // The value is read at send time, so the latest authorization string
                            // is used.
                            header("Authorization", authorization)
                        }.build()

                        return chain.proceed(request)
                    }
                })

                // Added after the header interceptor, so it logs the request as rewritten.
                addInterceptor(HttpLoggingInterceptor().apply {
                    level = HttpLoggingInterceptor.Level.BASIC
                })
            }.build()

    fun createLoggingHttpClient() = OkHttpClient.Builder()
            .apply {
                connectTimeout(15, TimeUnit.SECONDS)
                readTimeout(20, TimeUnit.SECONDS)
                writeTimeout(20, TimeUnit.SECONDS)

                addInterceptor(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val request = chain.request().newBuilder().apply {
                            // Each header is set per request from the object's current fields. The
                            // two optional ones below are added only when their field is non-null,
                            // so setting bearerToken back to null stops sending Authorization.
                            header("X-APP-VERSION", "android;$clientVersion")
                            header("X-API-KEY", apiKey)
                            header("User-Agent", userAgent)
                            bearerToken?.let {
                                header("Authorization", "Bearer $it")
                            }
                            language?.let {
                                header("accept-language", it)
                            }
                        }.build()

                        return chain.proceed(request)
                    }
                })

                // Runs after the header interceptor, so the added headers reach the logger. Where
                // headers are logged, the two named below appear masked.
                addInterceptor(HttpLoggingInterceptor().apply {
                    level = if (BuildFlags.ENABLED)
                        HttpLoggingInterceptor.Level.BASIC
                    else
                        HttpLoggingInterceptor.Level.BODY
                    // Keep credentials out of the logged headers
                    redactHeader("Authorization")
                    redactHeader("X-API-KEY")
                })
            }.build()
}
