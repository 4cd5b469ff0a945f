/*
 * Routes Napier log calls to Android Logcat under the SDK name tag. When reporting is enabled,
 * each formatted message is first passed to ErrorReporter. In debuggable builds isEnable lets
 * every level through; otherwise it drops VERBOSE and DEBUG and keeps INFO and above. performLog
 * attaches the throwable to the Logcat call only in debuggable builds.
 */
package app.core

import android.util.Log
import io.github.aakira.napier.Antilog
import io.github.aakira.napier.LogLevel

class LogcatAntilog : Antilog() {
    override fun isEnable(priority: LogLevel, tag: String?): Boolean {
        // 非调试状态下只输出高于DEBUG级别的日志
        return if (CryptoUtils.isDebuggable()) true else priority > LogLevel.DEBUG
    }

    override fun performLog(priority: LogLevel, tag: String?, throwable: Throwable?, message: String?) {
        // 使用SDK名称作为默认的Tag
        val sdkTag = Config.sdkName

        // 格式化之后日志信息
        val content = LogFormatter.formatLogMessage(tag, throwable, message)

        // 是否有上报的途径，先上报再打印日志
        if (ErrorReporter.isEnabled()) {
            // Reporting happens for every level that passed isEnable, and before the Logcat write.
            ErrorReporter.reportMessage(content)
        }
        when (priority) {
            // Without the throwable argument Logcat prints no stack trace for it. Every branch
            // below follows this same debuggable rule.
            LogLevel.VERBOSE -> if(!CryptoUtils.isDebuggable()){
                Log.v(sdkTag, content)
            }else{
                Log.v(sdkTag, content,throwable)
            }
            LogLevel.DEBUG -> if(!CryptoUtils.isDebuggable()){
                Log.d(sdkTag, content)
            }else{
                Log.d(sdkTag, content,throwable)
            }
            LogLevel.INFO -> if(!CryptoUtils.isDebuggable()){
                Log.i(sdkTag, content)
            }else{
                Log.i(sdkTag, content,throwable)
            }
            LogLevel.WARNING -> if(!CryptoUtils.isDebuggable()){
                Log.w(sdkTag, content)
            }else{
                Log.w(sdkTag, content,throwable)
            }
            LogLevel.ERROR -> if(!CryptoUtils.isDebuggable()){
                Log.e(sdkTag, content)
            }else{
                Log.e(sdkTag, content,throwable)
            }
            LogLevel.ASSERT -> if(!CryptoUtils.isDebuggable()){
                Log.wtf(sdkTag, content)
            }else{
                Log.wtf(sdkTag, content,throwable)
            }
        }
    }

}
