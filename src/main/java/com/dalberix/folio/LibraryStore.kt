/*
 * Acts as the library's view model. At start it reads the bundled catalog, the imported book files
 * and the saved state on the IO dispatcher, then exposes them as Compose state. Every change goes
 * through update(), which swaps the state and schedules a debounced save, while flush() saves at
 * once. Writes go through an AtomicFile under a mutex, and nothing is written unless the first
 * load succeeded. The store also builds the inline gloss map and keeps the translation settings.
 */
package com.dalberix.folio

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.concurrent.CancellationException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Function words are never glossed.
val functionWords = setOf(
    "a", "an", "the", "and", "or", "but", "nor", "of", "to", "in", "on", "at", "by", "for", "from",
    "with", "as", "into", "is", "am", "are", "was", "were", "be", "been", "it", "its",
    "he", "him", "his", "she", "her", "i", "me", "my", "you", "your", "we", "us", "our",
    "they", "them", "their", "this", "that", "these", "those", "not", "no", "so", "if", "do", "did", "has", "had", "have"
)

/**
 * Builds the word-to-gloss map for one target language. Clip words go in first, and a glossary
 * entry with the same key then replaces them. A lemma is added only if no earlier key already
 * holds it.
 */
fun glossMap(state: LibraryState, target: String): Map<String, String> {
    // A word marked known in the glossary loses its clip's gloss too, as the lookup sheet promises.
    val known = state.clips.filter { it.kind == "word" && it.mastered }.map { it.text.lowercase() }.toSet() +
        state.glossary.values.filter { it.known && it.target == target }.map { it.word }
    val map = mutableMapOf<String, String>()
    state.clips.forEach { c ->
        if (c.kind == "word" && c.text.lowercase() !in known && (c.target ?: "zh-Hans") == target)
            map[c.text.lowercase()] = shortGloss(c.translation)
    }
    state.glossary.values.forEach { e ->
        if (e.target == target && !e.known && e.word !in known) {
            map[e.word] = e.gloss
            val lemma = e.lemma.lowercase()
            if (lemma !in map && lemma !in known) map[lemma] = e.gloss
        }
    }
    // Empty glosses and function words are removed last, so a function word never shows a gloss
    // even if it was saved.
    return map.filter { it.value.isNotEmpty() && it.key !in functionWords }
}

/**
 * Cuts a translation down to a short label: it drops a leading lowercase tag ending in a period,
 * keeps the text before the first separator, and caps the result at 12 characters. For example,
 * "n. 书籍；卷" loses "n. " and is split at "；", which gives "书籍".
 */
fun shortGloss(translation: String) = translation
    .trim()
    .replace(Regex("^[a-z]+\\.\\s*"), "")
    .split(Regex("[；;，,、/\\n]")).first()
    .trim()
    .take(12)

class LibraryStore(application: Application) : AndroidViewModel(application) {
    private val app = application
    private val directory = File(application.filesDir, "library").apply { mkdirs() }
    private val stateFile = AtomicFile(File(directory, "library.json"))
    private val prefs = application.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    // This is set only after a successful load. persist() and flush() check it, so a failed read
    // never overwrites library.json with default values.
    private var loadedSuccessfully = false
    val updates = AppUpdater(application, viewModelScope)
    val vault = KeyVault(application)
    val translator = TranslationService(application)

    var books by mutableStateOf<List<Book>>(emptyList()); private set
    var state by mutableStateOf(LibraryState()); private set
    var ready by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null)
    var settings by mutableStateOf(
        TranslationSettings(
            baseURL = prefs.getString("baseURL", null) ?: ServiceConfig.BASE_URL,
            model = prefs.getString("model", null) ?: "qwen-mt-plus",
            target = prefs.getString("target", null) ?: "zh-Hans",
        ),
    ); private set

    init {
        viewModelScope.launch {
            try {
                // All three reads share one try. A bad imported file or a corrupt state file
                // therefore leaves books empty and state at its defaults, with error set.
                val (base, persisted) = withContext(Dispatchers.IO) {
                    val bundled = JSONArray(application.assets.open("books/catalog.json").bufferedReader().use { it.readText() }).objects()
                        .map(Book::from)
                    val imported = directory.listFiles().orEmpty()
                        .filter { it.name.startsWith("book-") }
                        .map { BookContent.from(JSONObject(it.readText())).metadata }
                    // With no saved file yet, a default state is used, and this still counts as a
                    // successful load.
                    val saved = if (stateFile.baseFile.exists())
                        LibraryState.from(JSONObject(String(stateFile.readFully(), Charsets.UTF_8))) else LibraryState()
                    bundled + imported to saved
                }
                books = base
                state = persisted
                loadedSuccessfully = true
            } catch (error: Exception) {
                this@LibraryStore.error = "无法读取书库：${error.localizedMessage}"
            }
            // ready is set on failure too, so the UI stops waiting.
            ready = true
        }
    }

    val todaySeconds: Int get() = state.dailySeconds[LocalDate.now().toString()] ?: 0
    val weekSeconds: List<Int> get() {
        val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        return (0..6).map { state.dailySeconds[monday.plusDays(it.toLong()).toString()] ?: 0 }
    }
    // A completed book gives 1. Otherwise the stored progress is used, falling back to chapter
    // divided by chapter count; chapter 3 of 12 gives 0.25. coerceAtLeast(1) avoids dividing by
    // zero. A book with no position gives null.
    fun progress(book: Book) = state.positions[book.id]?.let { if (it.completed) 1f else it.progress ?: (it.chapter.toFloat() / book.chapterCount.coerceAtLeast(1)) }
    val featured: Book? get() = books.firstOrNull { it.id == state.lastBookID } ?: books.firstOrNull()

    fun update(next: LibraryState) { state = next; persist() }
    private var saveJob: Job? = null
    // Each call cancels the pending job, so a burst of updates within 200 ms leads to a single
    // write of the latest state.
    private fun persist() {
        if (!loadedSuccessfully) return
        saveJob?.cancel()
        saveJob = viewModelScope.launch { delay(200); write(state) }
    }

    private suspend fun write(snapshot: LibraryState) {
        try {
            withContext(Dispatchers.IO) {
                mutex.withLock {
                    // A cancelled write gives up here, before it opens the file.
                    ensureActive()
                    val stream = stateFile.startWrite()
                    // On failure, failWrite throws away the partial output and leaves the previous
                    // file in place.
                    try { stream.write(snapshot.json().toString().toByteArray()); stateFile.finishWrite(stream) }
                    catch (error: Exception) { stateFile.failWrite(stream); throw error }
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            this.error = "保存失败：${error.localizedMessage}"
        }
    }

    // Saves immediately and cancels any pending debounced save.
    fun flush() {
        if (!loadedSuccessfully) return
        saveJob?.cancel()
        viewModelScope.launch { write(state) }
    }

    fun position(bookID: String, chapter: Int, paragraph: Int, completed: Boolean = false, offset: Int = 0, progress: Float? = null) {
        // A null progress keeps the progress already stored for the book.
        val value = progress ?: state.positions[bookID]?.progress
        update(state.copy(positions = state.positions + (bookID to Position(chapter, paragraph, completed, offset, value)), lastBookID = bookID))
    }
    fun addSeconds(seconds: Int) {
        val key = LocalDate.now().toString()
        // Today's total is keyed by ISO date; 300 stored plus 60 gives 360.
        update(state.copy(dailySeconds = state.dailySeconds + (key to todaySeconds + seconds)))
    }
    // A clip is identified by its text, book and kind, so the same word from another book is a
    // separate clip.
    fun saved(lookup: Lookup) = state.clips.any { it.text == lookup.text && it.bookID == lookup.book.id && it.kind == lookup.kind }
    fun saveClip(lookup: Lookup, translation: String, ipa: String? = null) {
        if (saved(lookup)) return
        val clip = Clip(text = lookup.text, translation = translation, context = lookup.context, bookID = lookup.book.id, bookTitle = lookup.book.title, chapter = lookup.chapter, paragraph = lookup.paragraph, kind = lookup.kind, ipa = ipa, target = settings.target)
        update(state.copy(clips = listOf(clip) + state.clips))
    }
    // 翻译缓存：全局词表，按目标语言分键。
    private fun glossKey(word: String, target: String) = "$target|${word.lowercase()}"
    fun entry(word: String) = state.glossary[glossKey(word, settings.target)]
    fun record(entry: WordEntry) {
        val key = glossKey(entry.word, entry.target)
        // 复习状态属于学习者，刷新翻译不应把“已知”偷偷取消。
        val merged = state.glossary[key]?.let { entry.copy(known = it.known, createdAt = it.createdAt) } ?: entry
        update(state.copy(glossary = state.glossary + (key to merged)))
    }
    fun setKnown(word: String, known: Boolean) {
        val key = glossKey(word, settings.target)
        // Words not yet in the glossary are ignored.
        val current = state.glossary[key] ?: return
        update(state.copy(glossary = state.glossary + (key to current.copy(known = known))))
    }
    // A word counts as known if its glossary entry for the current target is marked known, or if a
    // mastered word clip matches it ignoring case.
    fun isKnown(word: String) = entry(word)?.known == true
        || state.clips.any { it.kind == "word" && it.mastered && it.text.equals(word, ignoreCase = true) }
    val glosses: Map<String, String> get() = glossMap(state, settings.target)
    fun updateClip(clip: Clip) = update(state.copy(clips = state.clips.map { if (it.id == clip.id) clip else it }))
    fun deleteClip(id: String) = update(state.copy(clips = state.clips.filter { it.id != id }))
    fun removeClip(lookup: Lookup) = update(state.copy(clips = state.clips.filterNot { it.text == lookup.text && it.bookID == lookup.book.id && it.kind == lookup.kind }))
    fun removeImported(book: Book) = viewModelScope.launch {
        // Only imported books (without a bundled source) can be removed.
        if (book.source.isNotEmpty()) return@launch
        try {
            withContext(Dispatchers.IO) { File(directory, "book-${book.id}.json").delete() }
            books = books.filterNot { it.id == book.id }
            val last = state.lastBookID
            // Also drops the book's position and bookmarks, and clears lastBookID if it pointed at
            // this book. Clips are kept.
            update(state.copy(positions = state.positions - book.id, lastBookID = last.takeIf { it != book.id }, bookmarks = state.bookmarks.filterNot { it.bookID == book.id }))
        } catch (error: Exception) { this@LibraryStore.error = error.localizedMessage }
    }

    suspend fun content(book: Book): BookContent = withContext(Dispatchers.IO) {
        val local = File(directory, "book-${book.id}.json")
        // An imported file takes priority over a bundled asset with the same id.
        val text = if (local.exists()) local.readText() else app.assets.open("books/${book.id}.json").bufferedReader().use { it.readText() }
        BookContent.from(JSONObject(text))
    }

    fun importFile(uri: Uri) = viewModelScope.launch {
        try {
            val book = withContext(Dispatchers.IO) { app.readBook(uri) }
            books = books + book
        } catch (error: Exception) { this@LibraryStore.error = error.localizedMessage ?: "导入失败，请确认文件是 UTF-8 TXT。" }
    }

    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
        UnrecoverableKeyException::class, CertificateException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class,
    )
    fun saveSettings(next: TranslationSettings, key: String) {
        // The endpoint is checked before anything is stored. The key is saved before the
        // preferences, so a failed commit throws from check with the key already saved but
        // settings unchanged.
        TranslationContract.endpoint(next.baseURL)
        vault.save(key.trim())
        check(prefs.edit().putString("baseURL", next.baseURL).putString("model", next.model).putString("target", next.target).commit())
        settings = next
    }

    // Shows chapters one-based, so chapter 0 prints as "Chapter 1".
    fun exportText() = state.clips.joinToString("\n\n---\n\n") { "${it.text}\n${it.translation}\n${it.note}\n— ${it.bookTitle}, Chapter ${it.chapter + 1}\n\nContext: ${it.context}" }
}
