/*
 * Abstraction over a SQL database: explicit begin, mark-successful and end transaction calls, plus
 * queries and updates taking bound arguments and returning rows as column-name maps.
 */
package app.core

interface SqlConnection {
    fun beginTransaction()

    fun setTransactionSuccessful()

    fun endTransaction()

    fun query(sql: String, vararg args: Any?): List<Map<String, Any?>>

    fun queryOne(sql: String, vararg args: Any?): Map<String, Any?>

    fun insert(sql: String, vararg args: Any?): Long

    fun update(sql: String, vararg args: Any?): Long

    fun execute(sql: String, vararg args: Any?)
}
