// Stand-in for MMKV (com.tencent.mmkv), written for this project from the calls its code makes; not
// the vendor's code. MMKV's native library does not load on the JVM, so this is a small key-value
// store of its own: values live in memory and every write saves the whole store to
// <filesDir>/mmkv/<id>, a header line ("MMKVSTUB <length> <crc32>") followed by the entries in
// java.util.Properties form. A file whose length or CRC does not match its header is handed to the
// registered MMKVHandler, which decides whether the data is discarded.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.StringReader
import java.io.StringWriter
import java.util.Properties
import java.util.zip.CRC32

enum class MMKVLogLevel { LevelDebug, LevelInfo, LevelWarning, LevelError, LevelNone }

enum class MMKVRecoverStrategic { OnErrorDiscard, OnErrorRecover }

interface MMKVHandler {
    fun onMMKVCRCCheckFail(mmapID: String): MMKVRecoverStrategic
    fun onMMKVFileLengthError(mmapID: String): MMKVRecoverStrategic
    fun wantLogRedirecting(): Boolean
    fun mmkvLog(level: MMKVLogLevel, file: String, line: Int, function: String, message: String)
}

class MMKV private constructor(private val mmapID: String, private val file: File) {
    private val values = mutableMapOf<String, Any>()

    init {
        load()
    }

    /** Loader of a native library; the stand-in is plain JVM code and has none to load. */
    fun interface LibLoader {
        fun loadLibrary(libName: String)
    }

    fun encode(key: String, value: String?): Boolean = put(key, value)
    fun encode(key: String, value: Int): Boolean = put(key, value)
    fun encode(key: String, value: Long): Boolean = put(key, value)
    fun encode(key: String, value: Boolean): Boolean = put(key, value)

    fun decodeString(key: String): String? = synchronized(this) { values[key] as? String }
    fun decodeInt(key: String): Int = synchronized(this) { (values[key] as? Number)?.toInt() ?: 0 }
    fun decodeLong(key: String): Long = synchronized(this) { (values[key] as? Number)?.toLong() ?: 0L }
    fun decodeBool(key: String): Boolean = synchronized(this) { values[key] as? Boolean ?: false }

    fun containsKey(key: String): Boolean = synchronized(this) { values.containsKey(key) }

    fun removeValueForKey(key: String) {
        synchronized(this) {
            if (values.remove(key) != null) save()
        }
    }

    fun removeValuesForKeys(keys: Array<out String?>) {
        synchronized(this) {
            var changed = false
            keys.forEach { k -> if (k != null && values.remove(k) != null) changed = true }
            if (changed) save()
        }
    }

    /** Copies every String, Int, Long and Boolean entry of [prefs]; returns how many were copied. */
    fun importFromSharedPreferences(prefs: SharedPreferences): Int = synchronized(this) {
        var count = 0
        prefs.all.forEach { (k, v) ->
            if (k != null && (v is String || v is Int || v is Long || v is Boolean)) {
                values[k] = v
                count++
            }
        }
        if (count > 0) save()
        count
    }

    private fun put(key: String, value: Any?): Boolean = synchronized(this) {
        if (value == null) values.remove(key) else values[key] = value
        save()
    }

    private fun save(): Boolean {
        val props = Properties()
        values.forEach { (k, v) ->
            props.setProperty(k, when (v) {
                is String -> "s:$v"
                is Int -> "i:$v"
                is Long -> "l:$v"
                else -> "b:$v"
            })
        }
        val body = StringWriter().also { props.store(it, null) }.toString()
            .lineSequence().filterNot { it.startsWith("#") }.joinToString("\n")
        val bytes = body.toByteArray(Charsets.UTF_8)
        val tmp = File(file.path + ".tmp")
        return try {
            file.parentFile?.mkdirs()
            tmp.writeBytes("$MAGIC ${bytes.size} ${crcOf(bytes)}\n".toByteArray(Charsets.UTF_8) + bytes)
            tmp.renameTo(file)
        } catch (e: Exception) {
            false
        }
    }

    private fun load() {
        if (!file.exists()) return
        val all = file.readBytes()
        val newline = all.indexOf('\n'.code.toByte())
        val header = if (newline < 0) emptyList() else String(all, 0, newline, Charsets.UTF_8).split(' ')
        val body = if (newline < 0) ByteArray(0) else all.copyOfRange(newline + 1, all.size)
        val strategy = when {
            header.size != 3 || header[0] != MAGIC || header[1].toIntOrNull() != body.size ->
                handler?.onMMKVFileLengthError(mmapID) ?: MMKVRecoverStrategic.OnErrorDiscard
            header[2].toLongOrNull() != crcOf(body) ->
                handler?.onMMKVCRCCheckFail(mmapID) ?: MMKVRecoverStrategic.OnErrorDiscard
            else -> null
        }
        if (strategy == MMKVRecoverStrategic.OnErrorDiscard) {
            file.delete()
            return
        }
        // A sound file, or a damaged one the handler wants recovered: read what can be read.
        val props = Properties()
        try {
            props.load(StringReader(String(body, Charsets.UTF_8)))
        } catch (e: Exception) {
            return
        }
        props.stringPropertyNames().forEach { k ->
            val raw = props.getProperty(k)
            val text = raw.substring(2.coerceAtMost(raw.length))
            val v: Any? = when (raw.take(2)) {
                "s:" -> text
                "i:" -> text.toIntOrNull()
                "l:" -> text.toLongOrNull()
                "b:" -> text.toBooleanStrictOrNull()
                else -> null
            }
            if (v != null) values[k] = v
        }
    }

    private fun crcOf(bytes: ByteArray): Long = CRC32().also { it.update(bytes) }.value

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private const val MAGIC = "MMKVSTUB"
        private const val DEFAULT_ID = "mmkv.default"

        @Volatile
        private var rootDir: String? = null

        @Volatile
        private var handler: MMKVHandler? = null

        private val instances = mutableMapOf<String, MMKV>()

        /** Sets the store's directory (<filesDir>/mmkv) and returns it. */
        @JvmStatic
        fun initialize(context: Context?, loader: LibLoader?, logLevel: MMKVLogLevel): String {
            val ctx = requireNotNull(context) { "MMKV.initialize needs a context" }
            val dir = File(ctx.filesDir, "mmkv").absolutePath
            rootDir = dir
            return dir
        }

        /** Test hook: forgets the open stores, so the next open reads its file again, as after a restart. */
        @JvmStatic
        fun reloadForTest() {
            synchronized(instances) { instances.clear() }
        }

        @JvmStatic
        fun registerHandler(handler: MMKVHandler?) {
            this.handler = handler
        }

        /** The default store; throws when initialize has not run. */
        @JvmStatic
        fun defaultMMKV(mode: Int, cryptKey: String?): MMKV = mmkvWithID(DEFAULT_ID)

        private fun mmkvWithID(mmapID: String): MMKV {
            val dir = checkNotNull(rootDir) { "You should Call MMKV.initialize() first." }
            return synchronized(instances) {
                instances.getOrPut("$dir/$mmapID") { MMKV(mmapID, File(dir, mmapID)) }
            }
        }
    }
}
