/*
 * Converts backend transfer objects into the app's data classes by copying fields one to one. The
 * config mapping splits one ConfigDto into a Pair of its goal settings and its mapped modal
 * messages. The list mappers keep input order and turn an empty list into an empty list.
 */
package com.jalvetix.balance.config.model

fun ConfigAppUrlDto.toConfigAppUrlData() = ConfigAppUrlData(
    lang = lang,
    type = type,
    url = url,
)

fun List<ConfigAppUrlDto>.toConfigAppUrlData() = map { it.toConfigAppUrlData() }

/**
 * [ConfigDto] -> [ConfigData] mapper.
 */
fun ConfigDto.toConfigAppUrlData(): Pair<ConfigData, List<ModalMessageData>> {
    // createdAt is not carried over, and maxMovementMinutesGoal lands in the field spelled
    // maxMovmentMinutesGoal.
    val configData = ConfigData(
        id = id,
        defaultScreenMinutesGoal = defaultScreenMinutesGoal,
        defaultPickupsGoal = defaultPickupsGoal,
        defaultMovementMinutesGoal = defaultMovementMinutesGoal,
        defaultActiveMinutesGoal = defaultActiveMinutesGoal,
        defaultMovementStepGoal = defaultMovementStepGoal,
        defaultActiveStepGoal = defaultActiveStepGoal,
        defaultGoalStepsSpinnerStep = defaultGoalStepsSpinnerStep,
        maxScreenMinutesGoal = maxScreenMinutesGoal,
        maxMovmentMinutesGoal = maxMovementMinutesGoal,
        maxActiveMinutesGoal = maxActiveMinutesGoal,
    )
    val modalMsgData = modalMessages.toModalMessageData()

    // Callers take the settings from first and the messages from second.
    return configData to modalMsgData
}

// seen 使用默认值 false
fun ModalMessageDto.toModalMessageData() = ModalMessageData(
    id = id,
    version = version,
    language = language,
    minVersion = minVersion,
    maxVersion = maxVersion,
    permanent = permanent,
    show = show,
    messageTitle = messageTitle,
    contentUrl = contentUrl,
)

fun List<ModalMessageDto>.toModalMessageData() = map { it.toModalMessageData() }

// The names the application maps the backend's answers by
fun ConfigDto.toDatabaseModels() = toConfigAppUrlData()

/**
 * Same result as toConfigAppUrlData, one ConfigAppUrlData per input entry.
 */
fun List<ConfigAppUrlDto>.toAppUrlEntities() = toConfigAppUrlData()
