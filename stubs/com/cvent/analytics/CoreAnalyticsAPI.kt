// Stand-in for the vendor's core analytics SDK (com.cvent.analytics), which has no public
// artifact. Written from the app's calls: it merges the base properties into each fact and posts
// it as JSON to the configured URL on a background thread. Failures are logged and dropped, so
// analytics never breaks a job.
package com.cvent.analytics

import android.app.Application
import android.content.Context
import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object CoreAnalyticsAPI {
    private const val TAG = "CoreAnalyticsAPI"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    private var config: CoreAnalyticsConfig? = null
    private val baseProperties = LinkedHashMap<String, FactProperty>()
    @Volatile
    private var sessionId: String = UUID.randomUUID().toString()

    private val executor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { runnable -> Thread(runnable, TAG).apply { isDaemon = true } }
    }
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    @Synchronized
    fun initialize(
        application: Application,
        config: CoreAnalyticsConfig,
        baseProperties: CoreAnalyticsBaseProperties = CoreAnalyticsBaseProperties("", "")
    ) {
        this.config = config
        this.baseProperties.clear()
        this.baseProperties.putAll(baseProperties.toMap())
        regenerateSessionId(application)
    }

    /** Adds or replaces base properties; the others are kept. */
    @Synchronized
    fun modifyBaseProperties(properties: Map<String, FactProperty>) {
        baseProperties.putAll(properties)
    }

    fun regenerateSessionId(context: Context) {
        sessionId = UUID.randomUUID().toString()
    }

    /** Builds the JSON sent for a fact (base properties first, fact properties win). */
    @Synchronized
    private fun buildPayload(fact: CoreAnalyticsFact): JSONObject {
        val properties = JSONObject()
        for ((key, value) in baseProperties) properties.put(key, value.toJson())
        for ((key, value) in fact.properties) properties.put(key, value.toJson())
        return JSONObject()
            .put("fact", fact.name)
            .put("session_id", sessionId)
            .put("timestamp", System.currentTimeMillis())
            .put("properties", properties)
    }

    /** Queues the fact for sending; ignored before [initialize]. */
    fun trackFact(fact: CoreAnalyticsFact) {
        val url = config?.url ?: return
        val payload = try {
            buildPayload(fact)
        } catch (e: Exception) {
            Log.w(TAG, "could not build fact ${fact.name}", e)
            return
        }
        executor.execute {
            try {
                val request = Request.Builder()
                    .url(url)
                    .post(payload.toString().toRequestBody(JSON))
                    .build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.w(TAG, "fact ${fact.name} rejected: HTTP ${response.code}")
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "fact ${fact.name} not sent: ${e.message}")
            }
        }
    }
}
