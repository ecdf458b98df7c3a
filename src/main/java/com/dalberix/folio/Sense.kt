package com.dalberix.folio

/** 一条义项：词性与释义。 */
data class Sense(val pos: String, val meaning: String)
