package com.jalvetix.balance.poll.fitcare

import app.ble.TrackerId
import com.jalvetix.balance.fitcare.dao.toFitcareId as fitcareIdOf

// The package the poll manager takes the id mapper from
fun TrackerId.toFitcareId() = fitcareIdOf()
