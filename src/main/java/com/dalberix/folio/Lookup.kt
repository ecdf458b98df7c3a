package com.dalberix.folio

/** A word or sentence to look up, with its place in the book. */
data class Lookup(
    val text: String,
    val context: String,
    val book: Book,
    val chapter: Int,
    val paragraph: Int,
    val kind: String = TextTools.clipKind(text),
)
