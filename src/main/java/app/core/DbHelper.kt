/*
 * Wraps a SQLiteOpenHelper as a SqlConnection that runs raw SQL and returns rows as maps from
 * column name to value. Reads go to the readable database and writes to the writable one. Failures
 * inside each operation are rethrown as an Exception tagged with the database name, an operation
 * label and, for SQL calls, the statement. Transactions follow SQLite's order: beginTransaction,
 * then setTransactionSuccessful to commit, then endTransaction. insert and update run their
 * statement and the follow-up count query while locked on the database object.
 */
package app.core

import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper

class DbHelper(private val db: SQLiteOpenHelper, private val name: String) : SqlConnection {

    override fun beginTransaction() {
        try {
            db.writableDatabase.beginTransaction()
        } catch (e: Throwable) {
            throw wrapError(e, "begin_fail", null)
        }
    }

    /**
     * For a failed query on database "main", the message is
     * "[DBHelperInternalAndroid]db=main,query_fail,sql=..." and the original throwable is the
     * cause. Transaction labels carry msg null.
     */
    private fun wrapError(t: Throwable?, label: String, msg: String?): Exception {
        return Exception("[DBHelperInternalAndroid]db=$name,$label,$msg", t)
    }

    override fun query(sql: String, vararg params: Any?): List<Map<String, Any?>> {
        val out = arrayListOf<Map<String, Any?>>()
        var c: Cursor? = null
        try {
            c = db.readableDatabase.rawQuery(sql, stringifyArgs(*params))
            // Every row is copied into memory before the cursor closes.
            while (c.moveToNext()) out.add(readRow(c))
        } catch (e: Throwable) {
            throw wrapError(e, "query_fail", "sql=$sql")
        } finally {
            c?.close()
        }
        return out
    }

    override fun setTransactionSuccessful() {
        try {
            db.writableDatabase.setTransactionSuccessful()
        } catch (e: Throwable) {
            throw wrapError(e, "success_fail", null)
        }
    }

    override fun endTransaction() {
        val db1 = db.writableDatabase
        try {
            db1.apply {
                synchronized(this) {
                    // Commits when setTransactionSuccessful was called, else rolls back.
                    endTransaction()
                }
            }
        } catch (e: Throwable) {
            throw wrapError(e, "commit_fail", null)
        }
    }

    override fun insert(sql: String, vararg params: Any?): Long {
        val db1 = db.writableDatabase
        return try {
            db1.run {
                synchronized(this) {
                    execSQL(sql, params)
                    // last_insert_rowid belongs to the connection, so it is read right after
                    // execSQL. A missing value gives 0.
                    queryOne("select last_insert_rowid() as a")["a"] as Long? ?: 0L
                }
            }
        } catch (e: Throwable) {
            throw wrapError(e, "insert_fail", "sql=$sql")
        }
    }

    override fun queryOne(sql: String, vararg params: Any?): Map<String, Any?> {
        var c: Cursor? = null
        return try {
            c = db.readableDatabase.rawQuery(sql, stringifyArgs(*params))
            // Only the first row is read. No rows gives an empty map.
            if (c.moveToNext()) readRow(c) else mapOf()
        } catch (e: Throwable) {
            throw wrapError(e, "find_fail", "sql=$sql")
        } finally {
            c?.close()
        }
    }

    override fun execute(sql: String, vararg params: Any?) {
        try {
            val database = db.writableDatabase
            database.execSQL(sql, params)
        } catch (e: Throwable) {
            throw wrapError(e, "exec_fail", "sql=$sql")
        }
    }

    override fun update(sql: String, vararg params: Any?): Long {
        val db1 = db.writableDatabase
        return try {
            db1.run {
                synchronized(this) {
                    execSQL(sql, params)
                    // changes() counts the rows touched by the statement just run. A missing value
                    // gives 0.
                    queryOne("select changes() as a")["a"] as Long? ?: 0L
                }
            }
        } catch (e: Throwable) {
            throw wrapError(e, "execChanges_fail", "sql=$sql")
        }
    }

    private fun stringifyArgs(vararg args: Any?): Array<String> {
        // Each argument binds as its toString text and null binds as an empty string. For example,
        // 5 binds as "5".
        return Array(args.size) { i -> args[i]?.toString() ?: "" }
    }

    private fun readRow(c: Cursor): Map<String, Any?> {
        // A linked map keeps the columns in cursor order.
        val row = linkedMapOf<String, Any?>()
        c.columnNames.forEachIndexed { index, name ->
            row[name] = when (c.getType(index)) {
                Cursor.FIELD_TYPE_NULL -> null
                Cursor.FIELD_TYPE_INTEGER -> c.getLong(index)
                Cursor.FIELD_TYPE_FLOAT -> c.getDouble(index)
                Cursor.FIELD_TYPE_BLOB -> c.getBlob(index)
                else -> c.getString(index)
            }
        }
        return row
    }
}
