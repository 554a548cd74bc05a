/*
 * Abstracts reading the current time as a Long behind a single method that implementations supply.
 */
package com.jalvetix.balance.util

interface Clock {
    fun now(): Long
}
