package com.jalvetix.balance.backend

import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.temporal.ChronoUnit
import java.util.Random
import java.util.UUID

class User(val id: Int, val phone: String, var nick: String, val birthDate: LocalDate, val createdAt: Instant) {
    val countryCode get() = phone.substringBefore(' ')
    val mobile get() = phone.substringAfter(' ')
    var updatedAt = createdAt
    var profileUrl: String? = null

    /** False until a guardian approves, for a user younger than GUARDIAN_AGE. */
    var approved = false
    var guardianPhone: String? = null
}

/**
 * Registration and sign-in: a registration (or a sign-in) sends a 4-digit code by SMS, and the code must be verified.
 * A user younger than GUARDIAN_AGE is created unapproved (202) until the guardian named in registration/approval
 * approves. Verifying signs the user in with a token, sent back as "Authorization: Bearer <token>".
 */
class Accounts(private val s: BackendServer) {
    private val users = mutableMapOf<String, User>()
    private val tokens = mutableMapOf<String, User>()
    private val registrations = mutableMapOf<String, JsonObject>()
    private val codes = mutableMapOf<String, IntArray>()
    private val codesSent = mutableMapOf<String, MutableList<Instant>>()
    private val sms = mutableMapOf<String, String>()
    private val images = mutableMapOf<String, ByteArray>()
    private val random = Random()

    fun byId(id: Int): User = users.values.first { it.id == id }

    fun byPhone(countryCode: String, mobile: String): User? = users[phone(countryCode, mobile)]

    /** The signed-in caller, from the Authorization header, with or without "Bearer ". */
    fun user(c: Call): User =
        tokens[c.exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] ?: throw Refused(401, "not signed in")

    /** The last SMS this number was sent; a code is its last word. */
    fun smsTo(countryCode: String, mobile: String): String? = synchronized(s) { sms[phone(countryCode, mobile)] }

    /** The guardian follows their SMS and approves the child; false when no guardian was asked. */
    fun guardianApproves(childCountryCode: String, childMobile: String): Boolean = synchronized(s) {
        val child = users[phone(childCountryCode, childMobile)]?.takeIf { it.guardianPhone != null } ?: return false
        child.approved = true
        true
    }

    /** "SE 701234567": the country name code and the number's digits; 422 when either is not valid. */
    fun phone(countryCode: String, mobile: String): String {
        val digits = mobile.filterNot { it in " -()" }.trimStart('0')
        if (!countryCode.matches(Regex("[A-Za-z]{2}")) || !digits.matches(Regex("[0-9]{6,14}"))) throw Refused(422, "not a valid phone number")
        return countryCode.uppercase() + " " + digits
    }

    private fun phone(c: Call) = phone(c.string("countryCode"), c.string("mobile"))

    private fun sendSms(phone: String, text: String) {
        sms[phone] = text
        println("SMS to $phone: $text")
    }

    private fun sendCode(phone: String) {
        val sent = codesSent.getOrPut(phone) { mutableListOf() }
        sent.removeAll { it.isBefore(s.now().minus(1, ChronoUnit.HOURS)) }
        if (sent.size >= CODES_PER_HOUR) throw Refused(429, "too many codes asked for")
        sent += s.now()
        val code = 1000 + random.nextInt(9000)
        codes[phone] = intArrayOf(code, 0)
        sendSms(phone, "Your Balance code is $code")
    }

    private fun age(birthDate: LocalDate) = Period.between(birthDate, s.today()).years

    private fun createUser(phone: String, registration: JsonObject): User {
        val birthDate = LocalDate.parse(registration["birthDate"].asString)
        val user = User(users.size + 1, phone, registration["nick"].asString, birthDate, s.now())
        user.approved = age(birthDate) >= GUARDIAN_AGE
        users[phone] = user
        return user
    }

    private fun userJson(u: User) = mapOf(
        "id" to u.id, "nick" to u.nick, "mobile" to u.mobile, "countryCode" to u.countryCode, "birthDate" to u.birthDate.toString(),
        "createdAt" to s.time(u.createdAt), "updatedAt" to s.time(u.updatedAt), "profileUrl" to u.profileUrl
    )

    /** The bytes of the one file in a multipart body. */
    private fun filePart(c: Call): ByteArray {
        val boundary = c.exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "").orEmpty()
        val text = String(c.bytes, Charsets.ISO_8859_1)
        val start = text.indexOf("\r\n\r\n") + 4
        val end = text.indexOf("\r\n--$boundary", start)
        if (boundary.isEmpty() || start < 4 || end < start) throw Refused(400, "a multipart file is expected")
        return c.bytes.copyOfRange(start, end)
    }

    init {
        s.route("PUT", "registration/validate") { c ->
            val phone = phone(c)
            users[phone]?.let { throw Refused(if (it.approved) 409 else 406, "this number has an account") }
            mapOf("mobile" to phone)
        }
        s.route("POST", "registration") { c ->
            val phone = phone(c)
            users[phone]?.let { throw Refused(if (it.approved) 409 else 401, "this number has an account") }
            val birthDate = try {
                LocalDate.parse(c.string("birthDate"))
            } catch (e: RuntimeException) {
                throw Refused(420, "birthDate is not a date")
            }
            if (age(birthDate) !in MIN_AGE..MAX_AGE) throw Refused(421, "age out of range")
            if (c.string("nick").isBlank()) throw Refused(400, "nick is empty")
            registrations[phone] = c.body
            sendCode(phone)
            mapOf("mobile" to phone)
        }
        s.route("POST", "registration/code") { c ->
            val phone = phone(c)
            val user = users[phone]
            if (user == null && phone !in registrations) throw Refused(404, "no account has this number")
            if (user != null && !user.approved) throw Refused(406, "a guardian's approval is awaited")
            sendCode(phone)
            mapOf("mobile" to phone)
        }
        s.route("POST", "registration/code/verify") { c ->
            val phone = phone(c)
            val code = codes[phone] ?: throw Refused(422, "no code was sent to this number")
            if (code[1] >= WRONG_CODES) {
                codes.remove(phone)
                throw Refused(429, "too many wrong codes")
            }
            if (c.int("key") != code[0]) {
                code[1]++
                throw Refused(401, "wrong code")
            }
            codes.remove(phone)
            val user = users[phone] ?: createUser(phone, registrations.remove(phone)!!)
            if (!user.approved) {
                Reply(202, mapOf("id" to user.id, "nick" to user.nick))
            } else {
                val token = UUID.randomUUID().toString()
                tokens[token] = user
                mapOf("id" to user.id, "nick" to user.nick, "accessToken" to token)
            }
        }
        s.route("POST", "registration/approval") { c ->
            val child = users[phone(c.string("childCountryCode"), c.string("childMobile"))]
            val guardian = phone(c.string("guardianCountryCode"), c.string("guardianMobile"))
            if (child == null || child.approved || child.nick != c.string("nick") || guardian == child.phone) {
                throw Refused(422, "no child awaits a guardian's approval under these details")
            }
            child.guardianPhone = guardian
            sendSms(guardian, "${child.nick} (${child.phone}) asks for your approval to use Balance")
            null
        }
        s.route("GET", "registration/pendingUser") { c ->
            val u = users[phone(c.param("countryCode"), c.param("mobile"))]?.takeIf { !it.approved } ?: throw Refused(404, "no user awaits approval")
            mapOf("id" to u.id, "nick" to u.nick, "mobile" to u.mobile, "countryCode" to u.countryCode, "createdAt" to s.time(u.createdAt))
        }
        s.route("GET", "user") { c -> userJson(user(c)) }
        s.route("POST", "user") { c ->
            val u = user(c)
            val nick = c.stringOrNull("nick")?.takeIf { it.isNotBlank() }
            val profileUrl = c.stringOrNull("profileUrl")
            if (nick == null && profileUrl == null) throw Refused(400, "nothing to change")
            nick?.let { u.nick = it }
            profileUrl?.let { u.profileUrl = it }
            u.updatedAt = s.now()
            null
        }
        // The upload host is apart from the API and knows no session: any upload is kept; the user's profile then
        // takes its URL through POST user.
        s.route("POST", "image") { c ->
            val id = "upload-${images.size + 1}"
            images[id] = filePart(c)
            mapOf("imageUrl" to "${s.url}image/$id")
        }
        s.route("GET", "image/{}") { c -> Reply(200, images[c.args[0]] ?: throw Refused(404, "no such image"), "application/octet-stream") }
    }

    companion object {
        const val MIN_AGE = 4
        const val MAX_AGE = 150
        const val GUARDIAN_AGE = 13
        const val CODES_PER_HOUR = 3
        const val WRONG_CODES = 3
    }
}
