/*
 * Unit tests of the app's rules, run under Robolectric: update manifests and package checks,
 * persisted library state, gloss lookup, text import and chunking, reader offsets and pages, word
 * selection, the translation request format, shelf filters and in-book search. The private helpers
 * build fixtures with fixed filler values, so each test states only the fields it checks. Most
 * tests call plain functions; only libraryStoreProgress builds a LibraryStore, and it pumps the
 * main looper until the store has loaded.
 */
package com.dalberix.folio

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RulesTest {
    private val url = "https://reader-service.example/downloads/folio-1.2.3.apk"
    private val sha = "dd37c2d7274f7ea982cb83390c36918fee9ce8889073c44b68cdc00bdb8c3e04" // sha256 of "apk"

    /**
     * Builds a manifest that parses cleanly. Each pair then overwrites one field of the android
     * object, and a null value removes that key, as org.json's put does.
     */
    private fun manifest(vararg change: Pair<String, Any?>) = JSONObject().put("schemaVersion", 1).put(
        "android", JSONObject().put("url", url).put("packageName", "com.dalberix.folio").put("sha256", sha.uppercase())
            .put("sizeBytes", 3).put("version", "1.2.3").put("versionCode", 5).put("minSdk", 26).put("releaseNotes", "新")
            .apply { change.forEach { put(it.first, it.second) } })

    /**
     * Compares the exception message exactly, so any change to the user-facing wording must be
     * made here as well.
     */
    private fun fails(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java, block).message)

    /**
     * The id is built from the text, so clips with different texts never share an id.
     */
    private fun clip(text: String, tr: String, kind: String = "word", mastered: Boolean = false, target: String? = null) =
        Clip("id-$text", text, tr, "ctx", "b", "B", 1, 2, kind, 7, mastered, target = target)

    private fun entry(word: String, gloss: String, lemma: String = word, target: String = "zh-Hans", known: Boolean = false) =
        WordEntry(word, lemma, "", "", "", gloss, emptyList(), target, known, 0)

    private fun book(id: String, chapters: Int) = Book(id, id, id, "", "", "", "", 0, "", "", "", chapters, 0)

    @Test fun appReleaseParseAndNewerThan() {
        val release = AppRelease.parse(manifest())!!
        // The manifest sends the digest in upper case, and the parsed release holds it in lower
        // case.
        assertEquals(AppRelease("1.2.3", 5, 26, url, 3, sha, "新"), release)
        // A missing release note becomes an empty string. Notes longer than 4,000 characters are
        // cut to 4,000, and a size exactly equal to MAX_APK is accepted.
        assertEquals("", AppRelease.parse(manifest("releaseNotes" to null))!!.notes)
        assertEquals(4_000, AppRelease.parse(manifest("releaseNotes" to "x".repeat(5_000)))!!.notes.length)
        assertEquals(AppRelease.MAX_APK, AppRelease.parse(manifest("sizeBytes" to 104_857_600L))!!.sizeBytes)
        // Without an android object there is no release, so parse returns null instead of
        // throwing.
        assertNull(AppRelease.parse(JSONObject().put("schemaVersion", 1)))
        // Only schemaVersion 1 is accepted.
        fails("更新信息版本不受支持。") { AppRelease.parse(manifest().put("schemaVersion", 2)) }
        // Each rejected address breaks one rule: plain http, another host, an explicit port even
        // when it is 443, a query, a fragment, user info, a path outside the downloads folder, or
        // a file name with another prefix.
        for (bad in listOf("http://reader-service.example/downloads/folio-1.2.3.apk", "https://other.example/downloads/folio-1.2.3.apk",
            "https://reader-service.example:443/downloads/folio-1.2.3.apk", "$url?v=1", "$url#x", "https://u@reader-service.example/downloads/folio-1.2.3.apk",
            "https://reader-service.example/files/folio-1.2.3.apk", "https://reader-service.example/downloads/other-1.2.3.apk"))
            fails("更新下载地址不受信任。") { AppRelease.parse(manifest("url" to bad)) }
        fails("更新包名不正确。") { AppRelease.parse(manifest("packageName" to "com.other")) }
        // A digest one character short and a digest with a non-hex character both fail.
        fails("更新校验信息不完整。") { AppRelease.parse(manifest("sha256" to sha.drop(1))) }
        fails("更新校验信息不完整。") { AppRelease.parse(manifest("sha256" to "g" + sha.drop(1))) }
        // Zero bytes and one byte over MAX_APK are both refused.
        for (size in listOf(0L, AppRelease.MAX_APK + 1)) fails("更新文件大小不正确。") { AppRelease.parse(manifest("sizeBytes" to size)) }
        // A missing sha256 key surfaces as JSONException, not as the validation message.
        assertThrows(JSONException::class.java) { AppRelease.parse(manifest("sha256" to null)) }
        // The release counts as newer only when its versionCode 5 exceeds the given code and the
        // given SDK meets minSdk 26. An equal code (5) gives false, and so does SDK 25.
        assertTrue(release.newerThan(4, 26))
        assertEquals(false, release.newerThan(5, 30))
        assertEquals(false, release.newerThan(4, 25))
    }

    /**
     * The file holds 3 bytes. A release claiming 4 bytes fails on size even though the digest
     * matches, which shows that size is checked first. A correct size with an all-zero digest
     * fails on the digest.
     */
    @Test fun updateIntegrityChecksSizeThenDigest() {
        val file = File.createTempFile("folio", ".apk").apply { writeText("apk"); deleteOnExit() }
        val release = AppRelease.parse(manifest())!!
        UpdateIntegrity.verify(file, release)
        fails("下载文件不完整，请重新下载。") { UpdateIntegrity.verify(file, release.copy(sizeBytes = 4)) }
        fails("安装包校验失败，请重新下载。") { UpdateIntegrity.verify(file, release.copy(sha256 = "0".repeat(64))) }
    }

    @Test fun libraryStateClampsAndRoundTrips() {
        // Out-of-range values are clamped on read: offset -5 becomes 0, progress 1.5 becomes 1 and
        // -1 becomes 0. Book "c" has no progress key and keeps Position's defaults.
        val read = LibraryState.from(JSONObject("""{"positions":{"a":{"chapter":1,"paragraph":2,"offset":-5,"progress":1.5},
            "b":{"chapter":0,"paragraph":0,"progress":-1},"c":{"chapter":3,"paragraph":4}},"fontSize":40,"lastBookID":""}"""))
        assertEquals(mapOf("a" to Position(1, 2, false, 0, 1f), "b" to Position(progress = 0f), "c" to Position(3, 4)), read.positions)
        // A fontSize of 40 is capped at 32, and 5 reads back as 17.
        assertEquals(32f, read.fontSize)
        // An empty lastBookID reads as null.
        assertNull(read.lastBookID)
        assertEquals(17f, LibraryState.from(JSONObject().put("fontSize", 5)).fontSize)
        // An empty object yields the default state.
        assertEquals(LibraryState(), LibraryState.from(JSONObject()))
        val state = LibraryState(
            positions = mapOf("a" to Position(2, 3, true, 9, 0.3f), "b" to Position(1, 0)),
            clips = listOf(clip("swift", "快", target = "en").copy(ipa = "swɪft", note = "n", mastered = true), clip("A line.", "一句", "sentence")),
            lastBookID = "a", fontSize = 23.5f, theme = "night", dailySeconds = mapOf("2024-03-05" to 120),
            reader = ReaderPreferences("mono", 6.5f, 10f, 30f, "scroll", true, true, false, true, false, true),
            bookmarks = listOf(Bookmark("m", "a", 1, 2, 3, "摘")),
            glossary = mapOf("zh-Hans|geese" to entry("geese", "鹅", "goose", known = true).copy(pos = "n.", senses = listOf(Sense("n.", "鹅群"))))
        )
        // Every field holds a non-default value, so the round trip through json() and from catches
        // any field that is written but not read back, or read but not written.
        assertEquals(state, LibraryState.from(JSONObject(state.json().toString())))
    }

    @Test fun glossMapAndShortGloss() {
        val state = LibraryState(
            clips = listOf(clip("Swift", "adj. quick, fast"), clip("run", "跑", mastered = true), clip("The", "这"),
                clip("apple", "リンゴ", target = "ja"), clip("A long line", "一句", "sentence"), clip("go", "去"), clip("bark", "吠")),
            glossary = listOf(entry("swift", "迅速的"), entry("run", "跑步"), entry("geese", "鹅", "Goose"), entry("went", "走了", "go"),
                entry("mice", "老鼠", "mouse", known = true), entry("bark", "吠叫", known = true), entry("blank", ""),
                entry("cat", "猫", target = "ja")).associateBy { "${it.target}|${it.word}" }
        )
        // For zh-Hans, the glossary's gloss beats the clip's for "swift". "go" keeps its clip's
        // gloss rather than the one from "went", whose lemma is go. "geese" also adds its lemma,
        // lower-cased, as "goose". Left out are "run" (its clip is mastered), "bark" and "mice"
        // (their entries are known), "blank" (its gloss is empty), "The", the sentence clip and
        // every ja item.
        assertEquals(mapOf("swift" to "迅速的", "go" to "去", "geese" to "鹅", "goose" to "鹅", "went" to "走了"), glossMap(state, "zh-Hans"))
        // Only items whose target is ja appear for ja.
        assertEquals(mapOf("apple" to "リンゴ", "cat" to "猫"), glossMap(state, "ja"))
        // shortGloss drops a leading part-of-speech tag and keeps what comes before the first
        // comma, Chinese semicolon or slash. It then trims the result and caps it at 12
        // characters, as the 13-character case shows.
        assertEquals("quick", shortGloss("adj. quick, fast"))
        assertEquals("书", shortGloss("  n. 书；卷 "))
        assertEquals("a", shortGloss("a/b"))
        assertEquals("一二三四五六七八九十一二", shortGloss("一二三四五六七八九十一二三"))
    }

    @Test fun textTools() {
        // Paragraphs split at blank or whitespace-only lines and accept CRLF. A paragraph's lines
        // are joined with one space, and runs of spaces are collapsed.
        assertEquals(listOf("a b", "c d"), TextTools.paragraphs("a\r\nb\r\n \t\r\nc   d\n\n\n"))
        // Text is trimmed first. Anything with an inner space is a sentence, while an apostrophe
        // or an empty string still counts as a word.
        assertEquals(listOf("word", "word", "word", "sentence"), listOf("don't", "  hi ", "", "hi there").map(TextTools::clipKind))
        // With a limit of 10, chunks break at spaces. A word that does not fit is split at the
        // limit, so "aaaaa bbbbbbbb" becomes "aaaaa bbbb" and "bbbb". Blank input gives no chunks.
        assertEquals(listOf("aaaaaaa", "bbbbbbbbb"), TextTools.translationChunks("aaaaaaa bbbbbbbbb", 10))
        assertEquals(listOf("aaaaa bbbb", "bbbb"), TextTools.translationChunks("aaaaa bbbbbbbb", 10))
        assertEquals(listOf("ab c"), TextTools.translationChunks("  ab c ", 10))
        assertEquals(emptyList<String>(), TextTools.translationChunks(" "))
        // The 200 two-word paragraphs split into chapters of at most 80, giving 80, 80 and 40.
        // Chapter ids use the given prefix and a zero-based index, titles use a one-based part
        // number, and the word count is 200 × 2 = 400.
        val book = TextTools.importText((1..200).joinToString("\n\n") { "p$it word" }, "T", "x")
        assertEquals(listOf(80, 80, 40), book.chapters.map { it.paragraphs.size })
        assertEquals(listOf("x-2", "Part 3", "p161 word"), book.chapters[2].let { listOf(it.id, it.title, it.paragraphs[0]) })
        assertEquals(listOf(3, 400), listOf(book.metadata.chapterCount, book.metadata.wordCount))
        // Exactly 80 paragraphs stay in one chapter.
        assertEquals(1, TextTools.importText((1..80).joinToString("\n\n"), "T").chapters.size)
        fails("这份文件没有可阅读的文字。") { TextTools.importText(" \n\n \n", "T") }
    }

    @Test fun readerDocumentAndPageFor() {
        // Paragraph starts count one separator character between paragraphs: "ab" ends at 2, so
        // "c" starts at 3 and "def" at 5.
        val doc = ReaderDocument(0, listOf("ab", "c", "def"))
        assertEquals(listOf(0, 3, 5), doc.starts)
        // location maps an absolute offset to a paragraph and an offset within it. It clamps -1 to
        // the start and 99 to the end of "def". Offset 2 is the end of paragraph 0, and 3 starts
        // paragraph 1.
        assertEquals(listOf(0 to 0, 0 to 2, 1 to 0, 1 to 1, 2 to 3), listOf(-1, 2, 3, 4, 99).map(doc::location))
        // absolute is the reverse: paragraph 2, offset 1 gives 5 + 1 = 6. Out-of-range pairs clamp
        // to 8 and 0.
        assertEquals(listOf(6, 8, 0), listOf(doc.absolute(2, 1), doc.absolute(9, 9), doc.absolute(-1, -1)))
        fun page(chapter: Int, start: Int, end: Int) = ReaderPage(chapter, start, end, "")
        // A page's end is exclusive, so the page from 3 to 5 shows only paragraph 1. The page from
        // 2 to 6 starts at paragraph 0's end, so it shows paragraphs 1 and 2.
        assertEquals(listOf(1), doc.visibleParagraphs(page(0, 3, 5)))
        assertEquals(listOf(1, 2), doc.visibleParagraphs(page(0, 2, 6)))
        assertEquals(listOf(0, 1, 2), doc.visibleParagraphs(page(0, 0, 8)))
        val pages = listOf(page(0, 0, 10), page(0, 10, 20), page(1, 0, 7), page(1, 7, 9))
        // pageFor picks the page whose range holds the offset, with the start inclusive, so 10
        // falls on page 1. An offset past a chapter's last page gives that last page, and a
        // chapter with no pages gives 0.
        assertEquals(listOf(0, 1, 1, 2, 3, 0), listOf(0 to 9, 0 to 10, 0 to 50, 1 to 6, 1 to 8, 2 to 0).map { ReaderPagination.pageFor(pages, it.first, it.second) })
    }

    @Test fun readingSelection() {
        val text = "I don't well-known dogs' it’s"
        // word returns the range of the word around an index. Inner apostrophes and hyphens are
        // kept, but a trailing apostrophe is not, so "dogs'" gives 19..22. The curly apostrophe in
        // "it’s" counts as part of the word. A space, or that trailing apostrophe, gives null.
        assertEquals(listOf(2..6, 8..17, 19..22, 25..28, null, null), listOf(4, 12, 20, 27, 1, 23).map { ReadingSelection.word(text, it) })
        // extend joins two ranges into one spanning both, in either order.
        assertEquals(2..8, ReadingSelection.extend(5..8, 2..3))
        assertEquals(2..8, ReadingSelection.extend(2..3, 5..8))
    }

    @Test fun translationContract() {
        val base = "https://reader-service.example/api/v1"
        // The default path is translate, and a given path replaces it.
        assertEquals("$base/translate", TranslationContract.endpoint(base).toString())
        assertEquals("$base/lookup", TranslationContract.endpoint(base, "lookup").toString())
        // The base must match exactly: a trailing slash, http or another host is refused.
        for (bad in listOf("$base/", "http://reader-service.example/api/v1", "https://other.example/api/v1"))
            fails("请使用语言学家官方阅读服务。") { TranslationContract.endpoint(bad) }
        val body = TranslationContract.body("t", "c".repeat(3_500), "m")
        // The context is cut to 3,000 characters, and target is sent only when one is given.
        assertEquals(listOf(3_000, false), listOf(body.getString("context").length, body.has("target")))
        assertEquals("en", TranslationContract.body("t", "c", "m", "en").getString("target"))
        // The translation is trimmed. A missing, blank or null value, or the text "null", is
        // refused.
        assertEquals("你好", TranslationContract.result(JSONObject().put("translation", " 你好 ")))
        for (bad in listOf("{}", """{"translation":" "}""", """{"translation":null}""", """{"translation":"null"}"""))
            fails("译文不完整，请重试。") { TranslationContract.result(JSONObject(bad)) }
    }

    @Test fun wordEntryFromAndSummary() {
        val j = JSONObject("""{"lemma":"run","gloss":"跑","pos":"v.","target":"","senses":[{"pos":"v.","meaning":"跑"},{"pos":"v.","meaning":"经营"}]}""")
        val e = WordEntry.from(j, "running")
        // The word comes from the second argument, and an empty target falls back to zh-Hans.
        // summary puts the part of speech first, then joins the senses' meanings with a Chinese
        // semicolon; with an empty pos, only the meanings remain.
        assertEquals(listOf("running", "run", "zh-Hans", "v. 跑；经营"), listOf(e.word, e.lemma, e.target, e.summary))
        assertEquals("跑；经营", e.copy(pos = "").summary)
        // lemma and gloss are required keys.
        for (key in listOf("lemma", "gloss")) assertThrows(JSONException::class.java) { WordEntry.from(JSONObject(j.toString()).apply { remove(key) }) }
    }

    @Test fun shelfFilterAndPercentLabel() {
        // null stands for a book with no stored position.
        val cases = listOf(null, Position(), Position(completed = true))
        assertEquals(listOf(true, true, true), cases.map(ShelfFilter.All::includes))
        assertEquals(listOf(false, true, false), cases.map(ShelfFilter.Reading::includes))
        assertEquals(listOf(false, false, true), cases.map(ShelfFilter.Finished::includes))
        // Negative fractions show 0%, and a small positive fraction such as 0.001 shows 1% rather
        // than 0%.
        assertEquals(listOf("0%", "0%", "1%", "26%", "100%"), listOf(-0.1f, 0f, 0.001f, 0.256f, 1f).map(::percentLabel))
    }

    @Test fun libraryStoreProgress() {
        val store = LibraryStore(app)
        val until = System.currentTimeMillis() + 10_000
        // The store loads in the background. The loop runs the main looper until the store reports
        // ready or 10 seconds pass.
        while (!store.ready && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        store.update(LibraryState(positions = mapOf("a" to Position(3, completed = true, progress = 0.2f), "b" to Position(3, progress = 0.4f),
            "c" to Position(3), "d" to Position(0))))
        // A completed book shows 1 whatever fraction it stored. Otherwise the stored fraction is
        // used when present, or else chapter over chapter count (3 / 12 = 0.25). A book with 0
        // chapters gives 0, and a book with no position gives null.
        assertEquals(listOf(1f, 0.4f, 0.25f, 0f, null), listOf(book("a", 12), book("b", 12), book("c", 12), book("d", 0), book("e", 12)).map(store::progress))
    }

    @Test fun searchBookIgnoresCaseAndStopsAt100() {
        val content = BookContent(book("s", 2), listOf(Chapter("0", "1", listOf("The cat saw THE dog.")),
            Chapter("1", "2", listOf("a".repeat(40) + "Key" + "b".repeat(100), "x ".repeat(150)))))
        // The query is trimmed and matched without regard to case, so "The" at 0 and "THE" at 12
        // are both hits.
        assertEquals(listOf(0 to 0, 0 to 12), searchBook(content, " the ").map { it.paragraph to it.offset })
        // The excerpt keeps up to 30 characters before the match and 60 after it.
        assertEquals(listOf(ReaderSearchHit(1, 0, 40, "a".repeat(30) + "Key" + "b".repeat(60))), searchBook(content, "KEY"))
        // The second paragraph holds 150 x's, but results stop at 100.
        assertEquals(100, searchBook(content, "X").size)
        assertEquals(emptyList<ReaderSearchHit>(), searchBook(content, "  "))
    }
}
