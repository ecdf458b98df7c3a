package com.dalberix.folio

/** 在全书中搜索 [query]，返回搜索命中项。 */
suspend fun searchReaderContent(content: BookContent, query: String): List<ReaderSearchHit> =
    searchBook(content, query)
