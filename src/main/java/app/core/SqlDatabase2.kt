package app.core

interface SqlDatabase2 {
    /**
     * Used as a begin, mark-successful, end sequence around a transaction.
     */
    fun beginTransaction2()

    fun setTransactionSuccessful()

    fun endTransaction2()

    fun query(sql: String, vararg args: Any?): List<Map<String, Any?>>

    fun queryOne(sql: String, vararg args: Any?): Map<String, Any?>

    fun insert(sql: String, vararg args: Any?): Long

    fun update(sql: String, vararg args: Any?): Long

    fun execute(sql: String, vararg args: Any?)
}
