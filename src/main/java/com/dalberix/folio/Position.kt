package com.dalberix.folio

/**
 * Every field has a default, so Position() means chapter 0, paragraph 0.
 */
data class Position(
    val chapter: Int = 0,
    val paragraph: Int = 0,
    val completed: Boolean = false,
    val offset: Int = 0,
    val progress: Float? = null
)
