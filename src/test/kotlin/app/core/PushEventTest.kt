package app.core

import android.database.sqlite.SQLiteDatabase
import com.f.Foocats_SDK
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.SdkBackend
import standin.backend.log

/** pushEvent as a game calls it: the event log queue (SQLite) and its sends to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class PushEventTest {
    private val path = "/flowapp/event"

    @Before
    fun setUp() {
        SdkHarness.init()
    }

    /** The level values of the sends of [event] the backend received (refused ones included). */
    private fun sends(event: String) = SdkBackend.callsTo(path).map { it.log() }
        .filter { it["event"]?.jsonPrimitive?.content == event }
        .map { it["data"]!!.jsonObject["level"]!!.jsonPrimitive.content }

    /** The events still queued in the app_log table. */
    private fun queued(): List<String> =
        SQLiteDatabase.openDatabase(SdkHarness.start().getDatabasePath("gg_os_pushEvent.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("select data from app_log", null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
        }

    @Test
    fun pushEventIsSentAndLeavesTheQueue() {
        Foocats_SDK.pushEvent("level_up", mapOf("level" to 3))
        assertEquals(listOf("3"), SdkHarness.await { sends("level_up").takeIf { it.isNotEmpty() } })
        SdkHarness.await { queued().none { "level_up" in it } }
    }

    @Test
    fun aFailedSendStaysQueuedAndGoesOutOnALaterTry() {
        // Three refusals use up the first send's three tries.
        SdkBackend.failNext(path, 3, 500)
        Foocats_SDK.pushEvent("boss_won", mapOf("level" to 7))
        SdkHarness.await { queued().any { "boss_won" in it } }
        // The queue's retry cycle (every 5 s) sends the stored row again; once sent it is deleted.
        SdkHarness.await { sends("boss_won").size >= 4 }
        SdkHarness.await { queued().none { "boss_won" in it } }
        assertEquals("7", sends("boss_won").last())
    }

    @Test
    fun theDatabaseWrapperInsertsUpdatesAndKeepsOnlyCommittedTransactions() {
        val db = SqlDatabase("wrapper", listOf("create table t(id integer primary key autoincrement, v text)"))
        assertEquals(listOf(1L, 2L), listOf(db.insert("insert into t(v) values(?)", "a"), db.insert("insert into t(v) values(?)", "b")))
        assertEquals(2L, db.update("update t set v = ?", "c"))
        db.transaction { it.beginTransaction(); it.insert("insert into t(v) values(?)", "kept"); it.setTransactionSuccessful(); it.endTransaction() }
        db.transaction { it.beginTransaction(); it.insert("insert into t(v) values(?)", "dropped"); it.endTransaction() }
        assertEquals(listOf("c", "c", "kept"), db.queryRows("select v from t order by id")!!.map { it["v"] })
    }
}
