package app.core

/**
 * Builds a new list of the two trackers, in this order, on each call.
 */
object ModuleRegistry {
fun getModules(): List<AnalyticsParamsSink> {
    return listOf(AppsFlyerTracker.getInstance(),
            FirebaseTracker.instance)
}
}
