/*
 * Stand-in for the app's own backend, which can't be had here. A small HTTP server on this machine's loopback that
 * implements every endpoint the app's Retrofit interfaces call (registration and account, config and app URLs,
 * challenges, groups, hc boxes, experiments, reports and statistics) with the JSON shapes of the app's request and
 * response classes, keeping its state in memory. No SMS exists here: the texts it would send are printed and kept
 * (accounts.smsTo); a guardian approves with accounts.guardianApproves; a box reports its devices with hcs.addDevice.
 *
 * Command line: mvn -q -pl stubs/backend compile exec:java -Dexec.args=8080
 * In a test:    BackendServer(0).start(), then point the app at server.url (system property balance.baseUrl).
 */
package com.jalvetix.balance.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.Random

/** A request the server refuses, answered with this HTTP code. */
class Refused(val code: Int, message: String) : Exception(message)

/** An answer with another code than 200; a ByteArray body goes out as it is, with the given content type. */
class Reply(val code: Int, val body: Any?, val type: String = "application/json")

class Call(val exchange: HttpExchange, val args: List<String>, val bytes: ByteArray) {
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    val body: JsonObject by lazy {
        try {
            JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
        } catch (e: RuntimeException) {
            throw Refused(400, "a JSON object is expected")
        }
    }

    fun stringOrNull(key: String): String? = body.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    fun string(key: String): String = stringOrNull(key) ?: throw Refused(400, "$key is missing")

    fun int(key: String): Int = string(key).toIntOrNull() ?: throw Refused(400, "$key is not a whole number")

    fun array(key: String): JsonArray = body.get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: throw Refused(400, "$key is missing")

    fun param(key: String): String = query[key] ?: throw Refused(400, "$key is missing")
}

class BackendServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val routes = mutableListOf<Triple<String, List<String>, (Call) -> Any?>>()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = Random()

    /** The server's time; a test may replace it to let time pass. */
    var clock: Clock = Clock.systemDefaultZone()

    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    val accounts = Accounts(this)
    val config = Config(this)
    val reports = Reports(this)
    val challenges = Challenges(this)
    val groups = Groups(this)
    val hcs = Hcs(this)

    fun start(): BackendServer {
        http.createContext("/") { handle(it) }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    /** A pattern is a path whose "{}" segments match anything and are handed to the handler in order. */
    fun route(method: String, pattern: String, handler: (Call) -> Any?) {
        routes += Triple(method, pattern.split('/'), handler)
    }

    fun now(): Instant = clock.instant()

    fun today(): LocalDate = LocalDate.now(clock)

    /** The form the app's date adapters read: ISO, UTC, whole seconds. */
    fun time(instant: Instant): String = DateTimeFormatter.ISO_INSTANT.format(instant.truncatedTo(ChronoUnit.SECONDS))

    /** The app writes its times as "yyyy-MM-dd HH:mm:ss.SSSZ"; ISO is taken too. */
    fun parseTime(text: String): OffsetDateTime = try {
        OffsetDateTime.parse(text, APP_TIME)
    } catch (e: DateTimeParseException) {
        try {
            OffsetDateTime.parse(text)
        } catch (e: DateTimeParseException) {
            throw Refused(400, "$text is not a time")
        }
    }

    fun parseDate(text: String): LocalDate = try {
        LocalDate.parse(text)
    } catch (e: DateTimeParseException) {
        throw Refused(400, "$text is not a date")
    }

    /** A 7-character join code that no challenge or group has yet. */
    fun newJoinCode(): String = generateSequence { (1..7).map { CODE_CHARACTERS[random.nextInt(CODE_CHARACTERS.length)] }.joinToString("") }
        .first { challenges.byJoinCode(it) == null && groups.byJoinCode(it) == null }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/').split('/')
        val bytes = exchange.requestBody.readBytes()
        val reply = synchronized(this) {
            try {
                val route = routes.firstOrNull { (method, pattern) ->
                    method == exchange.requestMethod && pattern.size == path.size && pattern.indices.all { pattern[it] == "{}" || pattern[it] == path[it] }
                } ?: throw Refused(404, "no such endpoint")
                val args = path.filterIndexed { i, _ -> route.second[i] == "{}" }
                val result = route.third(Call(exchange, args, bytes))
                result as? Reply ?: Reply(200, result)
            } catch (e: Refused) {
                Reply(e.code, mapOf("message" to e.message))
            } catch (e: RuntimeException) {
                e.printStackTrace()
                Reply(500, mapOf("message" to e.toString()))
            }
        }
        val out = when (reply.body) {
            null -> ByteArray(0)
            is ByteArray -> reply.body
            else -> gson.toJson(reply.body).toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.code, if (out.isEmpty()) -1 else out.size.toLong())
        exchange.responseBody.use { it.write(out) }
    }

    companion object {
        private val APP_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSZ")
        private const val CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}

fun main(args: Array<String>) {
    val server = BackendServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Backend stand-in listening on ${server.url}")
}
