/*
 * Holds one group id as an object with a single id field.
 */
package com.jalvetix.balance.social.dto

data class GroupId(
    val id: Int
)
