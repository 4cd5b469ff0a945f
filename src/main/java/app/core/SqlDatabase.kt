/*
 * Wraps one named SQLite file behind a lazily created SQLiteOpenHelper; every public operation
 * goes through execWith, which builds a DbHelper over the helper, runs the callback and turns any
 * thrown error into a log entry, a report and a null result. The schema comes only from initSQLs
 * when the file is first created, and version changes are only reported.
 */
package app.core

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class SqlDatabase(val name: String, val initSQLs: List<String>) {
    private val helper = lazy { Helper() }

    private fun getHelper(): Helper = helper.value

    /**
     * Main-thread use is reported but still executed; on failure insert and update fall back to -1
     * and the query methods to null.
     */
    private fun <T> execWith(fn: (DbHelper) -> T?): T? {
        if (ThreadUtil.instance.isMainThread()) {
            ErrorReporter.reportException(Exception("db::exec in main thread"))
        }
        return try {
            fn(DbHelper(getHelper(), name))
        } catch (e: Throwable) {
            LOG.logErrorLazy(e) { "throwable,name=$name" }
            ErrorReporter.reportException(e, false)
            null
        }
    }

    /**
     * Reading the lazy helper here creates it if no operation has used it yet.
     */
    fun close() {
        getHelper().close()
    }

    fun transaction(fn: (SqlConnection) -> Unit) {
        execWith { fn(it) }
    }

    fun execSql(sql: String, vararg params: Any) {
        execWith { it.execute(sql, *params) }
    }

    fun insert(sql: String, vararg params: Any): Long {
        return execWith { it.insert(sql, *params) } ?: -1
    }

    fun queryRows(sql: String, vararg params: Any): List<Map<String, Any?>>? {
        return execWith { it.query(sql, *params) }
    }

    fun queryRow(sql: String, vararg params: Any): Map<String, Any?>? {
        return execWith { it.queryOne(sql, *params) }
    }

    fun update(sql: String, vararg params: Any): Long {
        return execWith { it.update(sql, *params) } ?: -1
    }

    /**
     * The version is fixed at 1, so onUpgrade and onDowngrade run only if the file holds another
     * version; both just report, and overriding onDowngrade keeps SQLiteOpenHelper from throwing
     * its default error.
     */
    private inner class Helper : SQLiteOpenHelper(AppContext.activity, "gg_os_$name.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase?) {
            // Statements run in list order; one that fails throws out of onCreate and is caught by
            // execWith.
            for (sql in initSQLs) {
                db!!.execSQL(sql)
            }
        }

        override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            ErrorReporter.reportException(
                SdkException("db_onDowngrade", "name=$name,oldVersion=$oldVersion,newVersion=$newVersion")
            )
        }

        override fun onOpen(db: SQLiteDatabase?) {
            super.onOpen(db)
            setWriteAheadLoggingEnabled(true)
        }

        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            ErrorReporter.reportException(
                SdkException("db_onUpgrade", "name=$name,oldVersion=$oldVersion,newVersion=$newVersion")
            )
        }
    }

    companion object {
        private val LOG: Logger = Logger(SqlDatabase::class)
    }
}
