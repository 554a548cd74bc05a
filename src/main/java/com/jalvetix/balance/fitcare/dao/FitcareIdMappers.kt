/*
 * Converts between the BLE library's TrackerId and FitcareId, copying address and name.
 */
package com.jalvetix.balance.fitcare.dao

import app.ble.TrackerId

fun TrackerId.toFitcareId() = FitcareId(this.address,  this.name);
fun FitcareId.toTrackerId() = TrackerId(this.address, this.name);
