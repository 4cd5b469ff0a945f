/*
 * Keeps outgoing events in a local database table and delivers them as GET requests, deleting each
 * row once its request succeeds. insert stores a row and sends it at once. A failed first send
 * starts a RetryCycle, whose retry step takes the oldest stored row, sends it and suspends the
 * cycle until the response moves it on. currentEntry holds the row in flight between retry and its
 * response, so a failed resend repeats that same row.
 */
package app.core

import io.github.aakira.napier.Napier
import kotlinx.atomicfu.atomic
import kotlin.time.Duration.Companion.seconds

class EventLogQueue(private val table:String, workQueue: Scheduler) {
    private val queue: RetryCycle
    private val currentEntry = atomic<PendingEvent?>(null)
    init {
        // retry is the step the cycle runs; its returned state tells the cycle to wait, stop or
        // stay suspended.
        queue = RetryCycle(5.seconds, workQueue, this::retry)
    }

    fun insert(path: String, data: String) {
        send(path, data, null)
    }

    fun flush() {
        queue.start()
    }

    //主发
    private fun send(path: String, data: String, id: Long?) {
        // A null id means a new event, so the row is inserted before the request and is kept if
        // the send fails. A resend passes the existing row id and skips the insert. The table name
        // is placed into the SQL text, so it must be one of the two tables Schema creates.
        val rowId: Long = id ?: Schema.getSchema().insert("insert into $table values(null, ?, ?)", path, data)
        val request = HttpRequest("GET", ApiEndpoints.instance.buildUrl(path), 3)
        request.setQueryParams(mapOf("x" to data))
        HttpClient.send(request, { err, _ ->
            if (err != null) {
                Napier.e(tag = "PushEvent") {"request fail,tbl=${table},err={${err}}"}
                // A failed resend waits queue.interval before the next step. A failed first send
                // only starts the cycle, which then picks up the oldest stored row.
                if (id != null) {
                    queue.next(queue.interval)
                } else {
                    queue.start()
                }
            } else {
                // Deletes the delivered row; a non-positive id from insert is not deleted.
                if (rowId > 0) {
                    Schema.getSchema().execSql("delete from $table where id = ?", rowId)
                }
                // Only a resend clears currentEntry and advances the cycle. A successful first
                // send leaves the cycle as it is.
                if (id != null) {
                    currentEntry.value = null
                    queue.next()
                }
            }
        }, ::httpRetryCheckErrorStatus)



    }

    //副发
    private fun retry():RetryCycleState {
        var e = currentEntry.value
        // Only a stored row with an invalid id stops the cycle; an empty table keeps it polling
        var canRetry: Boolean = true
        if (e == null) {
            // Takes the lowest id, which is the oldest row. For example, with rows 4 and 9 stored,
            // row 4 is sent and deleted on success, and row 9 follows on the next step.
            val row = Schema.getSchema().queryRow("select * from $table order by id limit 0,1")
            if (row != null) {
                e = PendingEvent(row)
                if (e.getRowId() <= 0) {
                    e = null
                    canRetry = false
                }
                else {
                    currentEntry.value = e
                }
            }
        }

        return if (e != null) {
            send(e.getPath(), e.getPayload(), e.getRowId())
            RetryCycleState.SUSPEND
        } else if (canRetry) {
            RetryCycleState.DELAY
        } else {
            RetryCycleState.STOP
        }
    }





    private object Schema {
        private val schema: SqlDatabase = SqlDatabase(
                "pushEvent",
                listOf("create table if not exists sdk_log(id integer primary key AUTOINCREMENT,path text,data text)",
                       "create table if not exists app_log(id integer primary key AUTOINCREMENT,path text,data text)"))

        fun getSchema(): SqlDatabase {
            return schema
        }
    }

    companion object {
        const val SDK_LOG_TABLE : String = "sdk_log"
        const val APP_LOG_TABLE : String = "app_log"
    }


    private class PendingEvent(row: Map<String, Any?>)  {
        /**
         * Missing columns give -1 and empty strings, and a -1 id makes retry stop the cycle.
         */
        private val rowId: Long = if (row["id"] == null) -1 else row["id"] as Long
        private val path: String = if (row["path"] == null) "" else row["path"].toString()
        private val payload: String = if (row["data"] == null) "" else row["data"].toString()

        override fun toString() : String {
            return "${rowId},${path},${payload}"
        }
        fun getPayload(): String {
            return payload
        }

        fun getRowId(): Long {
            return rowId
        }

        fun getPath(): String {
            return path
        }
    }
}
