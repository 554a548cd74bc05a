package com.jalvetix.balance

/**
 * JalvetixApplication's name for the app's Room database.
 */
typealias BalanceDatabase = com.jalvetix.balance.data.Database
