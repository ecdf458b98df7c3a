package com.dalberix.folio

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/**
 * Imports a picked UTF-8 TXT as a book: writes book-<id>.json into the library folder that
 * LibraryStore lists at start and content() reads, and returns the book's metadata.
 */
internal fun Context.readBook(uri: Uri): Book {
    val text = contentResolver.openInputStream(uri)?.use { it.bufferedReader(Charsets.UTF_8).readText() }
        ?: error("无法打开这份文件。")
    val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
        ?: uri.lastPathSegment.orEmpty()
    // Files saved by Windows editors often start with a byte order mark, which is no text.
    val content = TextTools.importText(text.removePrefix("\uFEFF"), name.substringBeforeLast('.'))
    val library = File(filesDir, "library").apply { mkdirs() }
    File(library, "book-${content.metadata.id}.json").writeText(content.json().toString())
    return content.metadata
}
