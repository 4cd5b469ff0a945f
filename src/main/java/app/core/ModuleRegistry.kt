package app.core

/**
 * Builds a new list of the three trackers, in this order, on each call.
 */
fun getModules(): List<AnalyticsParamsSink> {
    return listOf(AppsFlyerTracker.instance2,
            MetricsTracker.instance, FirebaseTracker.instance)
}
