package com.jalvetix.balance.history.api

/** The name the application uses for the reports and statistics client. */
typealias HistoryService = com.jalvetix.balance.network.AnalyticsClient
