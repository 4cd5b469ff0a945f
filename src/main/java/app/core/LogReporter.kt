/*
 * Builds JSON log records and inserts them into two named EventLogQueue writers that share one
 * thread-util queue. logWithPath copies the caller's map, adds device store, app id and optional
 * uid, and writes it under the given path. logEvent drops null values, stringifies the rest, and
 * stamps an id from start time plus a counter. It then wraps everything with store, app id and
 * event name under /flowapp/event. Both writers are flushed once at construction.
 */
package app.core

import kotlinx.atomicfu.atomic

class LogReporter {
    companion object {
        fun logWithPath(reporter: LogReporter, path: String, data: Map<String, Any?>) = reporter.logWithPath(path, data)
    }

    fun pushEvent(event: String, data: Map<String, Any?>) = logEvent(event, data)

    /**
     * Holds a per-instance sequence: with a startTime of 1000, the ids run 1000_0, 1000_1, and so
     * on.
     */
    private val counter = atomic(0)

    private val scope = ThreadUtil.instance.getQueue()
    private val sdkLogWriter = EventLogQueue("sdk_log", scope)
    private val appLogWriter = EventLogQueue("app_log", scope)

    init {
        sdkLogWriter.flush()
        appLogWriter.flush()
    }

    fun logWithPath(path: String, data: Map<String, Any?>, withUid: Boolean = true) {
        scope.runNow {
            // Works on a copy so the caller's map is untouched, and the added di, appid and uid
            // keys overwrite same-named caller entries.
            val eventData: Map<String, Any?> = data.toMutableMap().apply {
                ApiEndpoints.instance.let {
                    put("di", it.store)
                    put("appid", it.service.appId)
                    if (withUid && it.tracker.isLoggedIn) {
                        put("uid", it.tracker.uid)
                    }
                }
            }
            sdkLogWriter.insert(path, JsonUtils.toJsonElement(eventData).toString())
        }
    }

    fun logEvent(event: String, data: Map<String, Any?>) {
        scope.runNow {
            val eventData = data.mapNotNull { (k, v) ->
                v?.toString()?.let { k to it }
            }.toMap(LinkedHashMap())
            ApiEndpoints.instance.let {
                eventData["id"] = "${it.startTime}_${counter.getAndIncrement()}"
                appLogWriter.insert(
                    "/flowapp/event", JsonUtils.toJsonElement(
                        mutableMapOf(
                            "di" to it.store,
                            "appid" to it.service.appId,
                            "event" to event,
                            "data" to eventData,
                        ).apply {
                            if (it.tracker.isLoggedIn) {
                                // Puts an empty string when logged in with a null uid, whereas
                                // logWithPath would put null.
                                put("uid", it.tracker.uid ?: "")
                            }
                        }
                    ).toString()
                )
            }
        }
    }
}
