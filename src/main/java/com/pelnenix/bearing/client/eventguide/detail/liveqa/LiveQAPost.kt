/*
 * Wraps the question text as {"data":{"type":"questions","attributes":{"body":question}}} for the
 * Live Q&A post request.
 */
package com.pelnenix.bearing.client.eventguide.detail.liveqa

import org.json.JSONObject

fun buildJSONBody(question: String): JSONObject {
    val rootJsonObj = JSONObject()
    val dataJsonObj = JSONObject()
    dataJsonObj.put("type", "questions")
    val attrs = JSONObject()
    attrs.put("body", question)
    dataJsonObj.put("attributes", attrs)
    rootJsonObj.put("data", dataJsonObj)
    return rootJsonObj
}
