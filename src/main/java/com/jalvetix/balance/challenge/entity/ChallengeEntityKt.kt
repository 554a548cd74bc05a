/*
 * Turns server challenge responses into ChallengeEntity values and builds update requests back
 * from them. It also derives the state the screens need: membership, whether the challenge has
 * ended, time left, length and goal status. Time checks compare against LocalDateTime.now(), so
 * their results change as the clock moves. The functions and properties at the end only forward to
 * these, with JvmName set so their JVM names stay distinct.
 */
package com.jalvetix.balance.challenge.entity

import android.os.ParcelUuid
import com.jalvetix.balance.challenge.dto.ChallengeMemberResponse
import com.jalvetix.balance.challenge.dto.ChallengeResponse
import com.jalvetix.balance.challenge.dto.ChallengeUpdateRequest
import com.jalvetix.balance.challenge.isPositive
import com.jalvetix.balance.ui.TimeUtils
import com.jalvetix.balance.ui.TimeUtils.toLocalDateTimeSystemDefault
import com.jalvetix.balance.ui.TimeUtils.toUtcZonedDateTime
import org.threeten.bp.LocalDateTime
import org.threeten.bp.temporal.ChronoUnit

/**
 * Only the id, goal, name, reward and the two times go into the request; owner, rules, members and
 * the counts are not sent.
 */
fun ChallengeEntity.toUpdateRequest(): ChallengeUpdateRequest {
    return ChallengeUpdateRequest(
        uuid = id.toString(),
        goal = goal,
        name = name,
        reward = reward,
        startTime = startTime.toUtcZonedDateTime(),
        endTime = endTime.toUtcZonedDateTime()
    )
}

fun ChallengeEntity.isMember(): Boolean = members.any { it.isMe }

/**
 * The comparison is strict, so at the exact end time the challenge still counts as not done.
 */
fun ChallengeEntity.isDone(): Boolean = endTime < LocalDateTime.now()
fun ChallengeEntity.isNotDone(): Boolean = !isDone()

/**
 * ChronoUnit.between truncates toward zero and turns negative once endTime has passed; with 90
 * seconds left this gives 1 minute and 0 hours.
 */
fun ChallengeEntity.timeLeftMinutes(): Long = ChronoUnit.MINUTES.between(LocalDateTime.now(), endTime)
fun ChallengeEntity.timeLeftHours(): Long = ChronoUnit.HOURS.between(LocalDateTime.now(), endTime)

/**
 * Counts whole days only: 1 March 00:00 to 8 March 00:00 gives 7, and one hour less gives 6.
 */
fun ChallengeEntity.durationDays(): Int = ChronoUnit.DAYS.between(startTime, endTime).toInt()

fun ChallengeMemberResponse.toEntity(): ChallengeMemberEntity {
    return ChallengeMemberEntity(nick, me, profileUrl, value, updatedAt.toLocalDateTimeSystemDefault(), admin)
}

/**
 * A null challengeInfo becomes an empty string and null members an empty list. A malformed uuid
 * makes ParcelUuid.fromString throw.
 */
fun ChallengeResponse.toEntity(): ChallengeEntity {
    return ChallengeEntity(
        ParcelUuid.fromString(uuid),
        owner,
        category,
        type,
        template,
        goal,
        value,
        name,
        reward,
        challengeInfo ?: "",
        joinCode,
        memberCount,
        startTime.toLocalDateTimeSystemDefault(),
        endTime.toLocalDateTimeSystemDefault(),
        updatedAt.toLocalDateTimeSystemDefault(),
        members?.map { it.toEntity() } ?: listOf()
    )
}

fun List<ChallengeResponse>.toEntity(): List<ChallengeEntity> {
    return map {
        it.toEntity()
    }
}

// Positive categories count as reached once the goal is met; others only
// when the challenge is over and the value stayed at or below the goal.
fun ChallengeEntity.goalReached(): Boolean {
    // With goal 10, a positive category counts as reached at value 10 even while running;
    // otherwise value 8 counts only after endTime has passed.
    return if (category.isPositive)
        value >= goal
    else
        value <= goal && isDone()
}

fun LocalDateTime.monthDayString(): String {
    return TimeUtils.formatLocalDateTimeWith(this, "d MMMM")
}

fun ChallengeEntity.startTimeDateString(): String = startTime.monthDayString()

// One minute is taken off so an end at midnight shows the last day inside the challenge.
fun ChallengeEntity.endTimeDateString(): String = endTime.minusMinutes(1L).monthDayString()

// The forms the screens and the repository call these in
fun ChallengeEntity.isGoalReached(): Boolean = goalReached()

/**
 * Without JvmName, this top-level function would compile to the same static signature as the
 * isGoalReached extension function above.
 */
@JvmName("isGoalReachedOf")
fun isGoalReached(challenge: ChallengeEntity): Boolean = challenge.goalReached()

/**
 * A property whose name starts with "is" gets a getter of that same name, which would collide with
 * the isGoalReached functions.
 */
val ChallengeEntity.isGoalReached: Boolean @JvmName("goalReachedValue") get() = goalReached()

/**
 * The getter would otherwise share the JVM name and signature of the isDone() extension function.
 */
val ChallengeEntity.isDone: Boolean @JvmName("doneValue") get() = isDone()

val ChallengeEntity.isMember: Boolean @JvmName("memberValue") get() = isMember()

val ChallengeEntity.timeLeftHours: Long @JvmName("timeLeftHoursValue") get() = timeLeftHours()

val ChallengeEntity.timeLeftMinutes: Long @JvmName("timeLeftMinutesValue") get() = timeLeftMinutes()

val ChallengeEntity.durationDays: Int @JvmName("durationDaysValue") get() = durationDays()

val ChallengeEntity.startTimeDateString: String @JvmName("startTimeDateStringValue") get() = startTimeDateString()

val ChallengeEntity.endTimeDateString: String @JvmName("endTimeDateStringValue") get() = endTimeDateString()

fun ChallengeResponse.toChallengeEntity(): ChallengeEntity = toEntity()

fun toChallengeEntities(responses: List<ChallengeResponse>): List<ChallengeEntity> = responses.toEntity()
