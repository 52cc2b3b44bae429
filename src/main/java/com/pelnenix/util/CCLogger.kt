/*
 * Routes app logging to Android's Log, dropping each call whose priority is below
 * DebugConstants.LOG_LEVEL, so a level of WARN silences debug and verbose output. Tags are either
 * the app display name from a lazy field or a "Class:method" string from buildTag. The warn and
 * error overloads taking an exception can also report it with its call site to ErrorTracker before
 * logging. Null messages are replaced so Log never receives null.
 */
package com.pelnenix.util

import android.util.Log
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationDelegate
import java.io.PrintWriter
import java.io.StringWriter
import java.util.HashMap

object CCLogger {

    /**
     * Resolved on first use from the application context, so ApplicationDelegate must already
     * supply a context by then.
     */
    private val tag: String by lazy { ApplicationDelegate.getContext().getString(R.string.app_display_name) }

    /**
     * This method facades Log.d
     */
    @JvmStatic
    fun log(message: String?) {
        // Priorities rise from VERBOSE to ERROR; this passes only for a configured level of DEBUG
        // or lower.
        if (DebugConstants.LOG_LEVEL <= Log.DEBUG) {
            Log.d(tag, message?: "")
        }
    }

    /**
     * This method facades Log.d
     */
    @JvmStatic
    fun log(title: String?, message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.DEBUG) {
            // The title is the whole tag here, with no app name prefix.
            Log.d(title, message?: "")
        }
    }

    /**
     * This method facades Log.v
     */
    @JvmStatic
    fun verbose(className: String?, method: String?, message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.VERBOSE) {
            Log.v(buildTag(className, method), message?: "")
        }
    }

    /**
     * This method facades Log.d
     */
    @JvmStatic
    fun log(className: String?, method: String?, message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.DEBUG) {
            Log.d(buildTag(className, method), message?: "")
        }
    }

    /**
     * This method facades Log.d
     */
    @JvmStatic
    fun log(clazz: Class<*>?, method: String?, message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.DEBUG) {
            // Unlike the other overloads, a null message becomes a single space.
            Log.d(buildTag(clazz, method), message ?: " ")
        }
    }

    /**
     * This method facades Log.w
     */
    @JvmStatic
    fun warn(message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.WARN) {
            Log.w(tag, message?: "")
        }
    }

    /**
     * This method facades Log.w
     */
    @JvmStatic
    fun warn(tag: String, message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.WARN) {
            // this.tag is the lazy app tag the parameter shadows, so tag Sync gives "<app
            // name>:Sync".
            Log.w("${this.tag}:$tag", message?: "")
        }
    }

    /**
     * This method facades Log.w
     */
    @JvmStatic
    fun warn(clazz: Class<*>?, method: String?, message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.WARN) {
            Log.w(buildTag(clazz, method), message?: "")
        }
    }

    /**
     * This method facades Log.w
     */
    @JvmStatic
    fun warn(className: String?, method: String?, message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.WARN) {
            Log.w(buildTag(className, method), message?: "")
        }
    }

    /**
     * This method facades Log.w
     */
    @JvmStatic
    @JvmOverloads
    fun warn(className: String?, method: String, comment: String, exc: Exception?, includeStackTrace: Boolean = true) {
        // A null class name suppresses both the ErrorTracker report and the log line.
        if (DebugConstants.LOG_LEVEL <= Log.WARN && className != null) {
            if (exc != null && includeStackTrace) {
                // includeStackTrace = false keeps the exception out of ErrorTracker but still logs
                // it.
                sendToNewRelic(className, method, comment, exc)
            }
            Log.w(buildTag(className, method), comment, exc)
        }
    }

    /**
     * This method facades Log.e
     */
    @JvmStatic
    fun error(message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            Log.e(tag, message?: "")
        }
    }

    /**
     * This method facades Log.e
     */
    @JvmStatic
    fun error(title: String?, message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            Log.e("$tag:$title", message?: "")
        }
    }

    /**
     * This method facades Log.e
     */
    @JvmStatic
    fun error(clazz: Class<*>?, method: String?, message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            Log.e(buildTag(clazz, method), message?: "")
        }
    }

    /**
     * This method facades Log.e
     */
    @JvmStatic
    fun error(className: String?, method: String?, message: String?) {
        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            // Nothing is logged without a class name, though buildTag could use the method alone.
            if(className == null) return
            Log.e(buildTag(className, method), message?: "")
        }
    }

    /**
     * This method facades Log.e
     */
    @JvmStatic
    @JvmOverloads
    fun error(className: String?, method: String, comment: String, exc: Exception?, includeStackTrace: Boolean = true) {
        if (DebugConstants.LOG_LEVEL <= Log.ERROR) {
            // Reported even for a null className; only the log call below needs it.
            if (exc != null && includeStackTrace) {
                sendToNewRelic(className, method, comment, exc)
            }
            className?.let {
                Log.e(buildTag(className, method), comment, exc)
            }
        }
    }

    /**
     * This will submit non-fatal silent exceptions to new relic
     * <br></br><br></br>FIXME: We may need to account for the stack trace as well
     */
    private fun sendToNewRelic(clazz: String?, method: String?, comment: String?, exc: Exception) {
        // Carries the call site beside the exception; the build version entry is always the
        // literal "release", whatever build runs.
        val customParams = HashMap<String, Any?>()
        customParams["build version"] = "release"
        customParams["className"] = clazz
        customParams["method"] = method
        customParams["comment"] = comment
        ErrorTracker.logSilentException(exc, customParams)
    }

    /**
     * Renders the full stack trace, causes included, into one string and logs it at error priority
     * under the app tag, subject to the ERROR check.
     */
    @JvmStatic
    fun trace(t: Throwable) {
        val textWriter = StringWriter()
        val printWriter = PrintWriter(textWriter, true)
        t.printStackTrace(printWriter)
        printWriter.flush()
        textWriter.flush()
        error(textWriter.toString())
    }

    /**
     * Yields null for a null class, else uses the simple name, so class com.x.Foo with method
     * "load" gives "Foo:load".
     */
    @JvmStatic
    fun buildTag(clazz: Class<*>?, method: String?): String? {
        return if (clazz == null) null else buildTag(clazz.simpleName, method)
    }

    /**
     * Either part may be null: only a method gives "load", only a class gives "Foo:", neither
     * gives "".
     */
    private fun buildTag(className: String?, method: String?): String {
        val sb = StringBuilder()
        if (className != null) {
            sb.append(className).append(":")
        }
        if (method != null) {
            sb.append(method)
        }
        return sb.toString()
    }
}
