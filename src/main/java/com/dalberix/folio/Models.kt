/*
 * Turns a JSONArray into a list of its JSONObject elements.
 */
package com.dalberix.folio

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps index order, and an empty array yields an empty list.
 */
fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }
