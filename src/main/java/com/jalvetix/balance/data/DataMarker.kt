/*
 * Two empty marker interfaces; Marker adds nothing beyond extending DataMarker.
 */
package com.jalvetix.balance.data

public interface DataMarker {}

interface Marker : DataMarker
