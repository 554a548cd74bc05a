// Stand-in for play-services-fitness's DataReadResponse (no registry serves it): own code, written
// from fitness/FitStepTracker. The buckets that HistoryClient.readData found.
package com.google.android.gms.fitness.result

import com.google.android.gms.fitness.data.Bucket

class DataReadResponse internal constructor(val buckets: List<Bucket>)
