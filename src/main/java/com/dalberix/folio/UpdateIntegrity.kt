/*
 * Rejects a downloaded update with IllegalArgumentException unless its byte length and SHA-256
 * both match the release record; the cheap size check runs before hashing.
 */
package com.dalberix.folio

import java.io.File
import java.security.MessageDigest

object UpdateIntegrity {
    fun verify(file: File, release: AppRelease) {
        require(file.length() == release.sizeBytes) { "下载文件不完整，请重新下载。" }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, so release.sha256 must be lowercase hex to
        // match.
        val value = digest.digest().joinToString("") { "%02x".format(it) }
        require(value == release.sha256) { "安装包校验失败，请重新下载。" }
    }
}
