/*
 * Lists the kinds of tracked event the app distinguishes.
 */
package com.jalvetix.balance.util

enum class EventType {
    Screen,
    Pickups,
    Movement,
    Active,
    MovementSteps
}
