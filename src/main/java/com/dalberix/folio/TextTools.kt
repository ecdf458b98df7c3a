/*
 * Prepares plain text for reading and translation. It normalises line endings, splits the text
 * into paragraphs on blank lines, cuts long text into size-limited chunks, and turns imported text
 * into a BookContent with its chapters.
 */
package com.dalberix.folio

import java.util.UUID

object TextTools {
    fun paragraphs(text: String): List<String> = text
        .replace("\r\n", "\n")
        .replace("\r", "\n")
        .split(Regex("\n\\s*\n"))
        .map { it.trim().replace(Regex("\\s+"), " ") }
        .filter { it.isNotBlank() }

    /**
     * A text with a single whitespace-separated token counts as a word, and anything longer counts
     * as a sentence.
     */
    fun clipKind(text: String): String =
        if (text.trim().split(Regex("\\s+")).size == 1) "word" else "sentence"

    fun translationChunks(text: String, limit: Int = 5_000): List<String> {
        require(limit > 0)
        val chunks = mutableListOf<String>()
        var rest = text.trim()
        while (rest.length > limit) {
            val window = rest.take(limit)
            val boundary = window.indexOfLast { it.isWhitespace() }
            // The cut falls at the last whitespace only if it lies past half the window; otherwise
            // it is made at exactly limit. With limit 10 and the last space at index 3, the chunk
            // is 10 characters long and splits a word.
            val size = if (boundary > limit / 2) boundary else limit
            chunks.add(rest.take(size))
            rest = rest.drop(size).trimStart()
        }
        if (rest.isNotEmpty()) chunks.add(rest)
        return chunks
    }

    fun importText(text: String, title: String, id: String = UUID.randomUUID().toString()): BookContent {
        val paragraphs = paragraphs(text)
        require(paragraphs.isNotEmpty()) { "这份文件没有可阅读的文字。" }
        // Every 80 paragraphs form one chapter, so 170 paragraphs give parts of 80, 80 and 10.
        val chapters = paragraphs.chunked(80).mapIndexed { index, blocks ->
            Chapter("$id-$index", "Part ${index + 1}", blocks)
        }
        val book = Book(
            id = id,
            title = title,
            chineseTitle = title,
            author = "Personal library",
            tag = "导入",
            level = "自选",
            color = "69745A",
            motif = 0,
            blurb = "属于你的下一段故事。",
            source = "",
            license = "Personal import",
            chapterCount = chapters.size,
            wordCount = text.trim().split(Regex("\\s+")).size,
        )
        return BookContent(book, chapters)
    }
}
