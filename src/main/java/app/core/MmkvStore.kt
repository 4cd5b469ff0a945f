/*
 * Key-value storage built on MMKV's default multi-process instance, with every key namespaced as
 * "fl_<name>#<key>". Writes made with important=true are also committed to a SharedPreferences
 * file named after the prefix, which serves as a backup. initialize must run before getInstance.
 * It sets up MMKV through ReLinker, registers a handler that flags corruption, and creates the
 * "dft" store. Each accessor first calls migrateFromSharedPrefs, which re-imports that backup once
 * after MMKV has discarded a damaged file.
 */
package app.core

import android.content.Context
import android.content.SharedPreferences
import com.getkeepsafe.relinker.ReLinker
import com.tencent.mmkv.MMKV
import com.tencent.mmkv.MMKVHandler
import com.tencent.mmkv.MMKVLogLevel
import com.tencent.mmkv.MMKVRecoverStrategic

class MmkvStore(name: String) {
    // Key prefix, also used as the name of the backing SharedPreferences file
    private val prefix: String = "fl_$name"
    /**
     * All instances share this one MMKV, and only the prefix keeps them apart. For example, key
     * "uid" in store "dft" becomes "fl_dft#uid".
     */
    private val mmkv = MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, null)
    /**
     * Lazy, so the preferences file is opened only for a backup write or a migration, and an
     * activity must exist at that point.
     */
    private val prefsLazy = lazy { AppContext.getActivity()!!.getSharedPreferences(prefix, Context.MODE_PRIVATE) }
    @get:JvmName("sharedPrefsValue")
    private val sharedPrefs: SharedPreferences by prefsLazy
    private val dispatcher = ThreadUtil.getScheduler()

    companion object {
        @Volatile
        private var instance: MmkvStore? = null

        @Volatile
        private var needsMigration: Boolean = false

        // Throws if initialize has not run yet.
        fun getInstance(): MmkvStore = instance!!

        fun initialize() {
            MMKV.initialize(AppContext.getActivity(),
                { name: String -> ReLinker.loadLibrary(AppContext.getActivity(), name) },
                if (!CryptoUtils.isDebuggable()) MMKVLogLevel.LevelWarning else MMKVLogLevel.LevelDebug
            )
            val handler = object : MMKVHandler {
                override fun mmkvLog(
                    severity: MMKVLogLevel,
                    srcFile: String,
                    srcLine: Int,
                    func: String,
                    msg: String
                ) {

                }

                override fun wantLogRedirecting(): Boolean {
                    return false
                }

                // OnErrorDiscard drops the damaged data. The flag makes the next access of any
                // instance restore whatever was backed up.
                override fun onMMKVCRCCheckFail(mmapID: String): MMKVRecoverStrategic {
                    ErrorReporter.reportException(Exception("mmkv_onMMKVCRCCheckFail-$mmapID"))
                    needsMigration = true
                    return MMKVRecoverStrategic.OnErrorDiscard
                }

                override fun onMMKVFileLengthError(mmapID: String): MMKVRecoverStrategic {
                    ErrorReporter.reportException(Exception("mmkv_onMMKVFileLengthError-$mmapID"))
                    needsMigration = true
                    return MMKVRecoverStrategic.OnErrorDiscard
                }
            }
            MMKV.registerHandler(handler)
            instance = MmkvStore("dft")
        }
    }

    /**
     * A missing key yields MMKV's default value: 0 here, null for strings and false for booleans.
     */
    fun getLong(key: String): Long {
        migrateFromSharedPrefs()
        return mmkv.decodeLong("$prefix#$key")
    }

    fun getString(key: String): String? {
        migrateFromSharedPrefs()
        return mmkv.decodeString("$prefix#$key")
    }

    /**
     * Only the MMKV entry is removed, and the SharedPreferences copy is left as it is.
     */
    fun remove(key: String) {
        migrateFromSharedPrefs()
        mmkv.removeValueForKey("$prefix#$key")
    }

    // Re-imports the SharedPreferences backup after MMKV discarded a damaged file
    private fun migrateFromSharedPrefs() {
        // Double-checked with a volatile flag so that only one thread imports. The flag is cleared
        // only after a successful import, so a failure is retried on the next access. Only values
        // written with important=true can be recovered.
        if (needsMigration) {
            synchronized(MmkvStore::class) {
                if (needsMigration) {
                    try {
                        mmkv.importFromSharedPreferences(sharedPrefs)
                        needsMigration = false
                    } catch (err: Throwable) {
                        ErrorReporter.reportException(err)
                    }
                }
            }
        }
    }

    private fun getSharedPrefs(): SharedPreferences {
        return sharedPrefs
    }

    fun getInt(key: String): Int {
        migrateFromSharedPrefs()
        return mmkv.decodeInt("$prefix#$key")
    }

    fun putString(key: String, value: String, important: Boolean = false) {
        migrateFromSharedPrefs()
        val k = "$prefix#$key"
        mmkv.encode(k, value)
        // MMKV is written first. The backup uses the same prefixed key, which is what the import
        // in migrateFromSharedPrefs reads back.
        if (important) {
            dispatcher.runNow {
                getSharedPrefs().edit().putString(k, value).commit()
            }
        }
    }

    fun putInt(key: String, value: Int, important: Boolean = false) {
        migrateFromSharedPrefs()
        val k = "$prefix#$key"
        mmkv.encode(k, value)
        if (important) {
            dispatcher.runNow {
                getSharedPrefs().edit().putInt(k, value).commit()
            }
        }
    }

    fun getBoolean(key: String): Boolean {
        migrateFromSharedPrefs()
        return mmkv.decodeBool("$prefix#$key")
    }

    fun putLong(key: String, value: Long, important: Boolean = false) {
        migrateFromSharedPrefs()
        val k = "$prefix#$key"
        mmkv.encode(k, value)
        if (important) {
            dispatcher.runNow {
                getSharedPrefs().edit().putLong(k, value).commit()
            }
        }
    }

    fun putBoolean(key: String, value: Boolean, important: Boolean = false) {
        migrateFromSharedPrefs()
        val k = "$prefix#$key"
        mmkv.encode(k, value)
        if (important) {
            dispatcher.runNow {
                getSharedPrefs().edit().putBoolean(k, value).commit()
            }
        }
    }

    fun contains(key: String): Boolean {
        migrateFromSharedPrefs()
        return mmkv.containsKey("$prefix#$key")
    }

    fun removeAll(vararg key: String) {
        migrateFromSharedPrefs()
        // Each key gets the same prefix as in single-key calls, and SharedPreferences is not
        // touched here either.
        mmkv.removeValuesForKeys(Array<String?>(key.size) { i ->
            "$prefix#${key[i]}"
        })
    }
}
