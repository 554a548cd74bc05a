package com.jalvetix.balance.config.api

/** The name the application uses for the config and app URL client. */
typealias ConfigService = com.jalvetix.balance.api.BalanceApiClient
