/*
 * Posts a Live Q&A question and updates the asking screen with the result. The request is sent and
 * awaited on Dispatchers.IO, and the response is then handled after withContext returns to the
 * caller's context. Any progress dialog tagged "progressDialogTag" is dismissed first. A 201
 * Created finishes the activity with RESULT_OK, while any other status re-enables submit and shows
 * a no-connection alert.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa

import android.app.Activity
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.util.coroutines.Dispatchers
import java.net.HttpURLConnection
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun postQuestion(
    url: String,
    question: String,
    fragment: SessionLiveQAAskQuestionFragment
) {
    withContext(Dispatchers.IO) {
        val request =
            CompassHttpClient.getInstance()
                .post(
                    url,
                    buildJSONBody(question),
                    null as JSONObject?
                )
        // This blocking wait is why the work sits inside withContext, and its response becomes the
        // value passed to also.
        request.waitForResponse()
    }.also { response ->
        val rootFragment =
            fragment.activity?.supportFragmentManager?.findFragmentByTag("progressDialogTag") as SessionLiveQAAskQuestionFragment.ProgressDialogFragment?
        rootFragment?.dismiss()
        // Only 201 counts as success, so a 200 or any error code takes the failure path.
        if (response.statusCode == HttpURLConnection.HTTP_CREATED) {
            // close the activity on successful POST
            fragment.activity?.setResult(Activity.RESULT_OK)
            // Both calls use activity?, so if the fragment has lost its activity by the time the
            // response arrives, they do nothing.
            fragment.activity?.finish()
        } else {
            // failure posting, re-enable submit and show alert dialog
            fragment.enableSubmitButton()
            AlertDialogFragment.buildAndShowDialog(
                R.string.live_q_a_question_no_connection_title,
                R.string.live_q_a_question_no_connection_message,
                android.R.string.ok,
                fragment.activity,
                null
            )
        }
    }
}
