/*
 * Turns an update-feed JSON object into an AppRelease and decides whether to offer it. parse
 * returns null when the feed has no android entry, and throws when a required field is missing or
 * fails a check on URL, package, digest, size or version. newerThan then checks the parsed
 * versionCode and minSdk against the installed app and the device.
 */
package com.dalberix.folio

import java.net.URI
import org.json.JSONObject

private const val PACKAGE_NAME = "com.dalberix.folio"

data class AppRelease(
    val version: String, val versionCode: Long, val minSdk: Int,
    val url: String, val sizeBytes: Long, val sha256: String, val notes: String
) {
    /**
     * True only when the release is strictly newer and the device meets minSdk; for example,
     * versionCode 12 against installed 12 gives false.
     */
    fun newerThan(installed: Long, sdk: Int) = versionCode > installed && minSdk <= sdk
    companion object {
        /**
         * This equals 104,857,600 bytes (100 MiB), the upper bound for sizeBytes.
         */
        const val MAX_APK = 100L * 1024 * 1024

        fun parse(root: JSONObject): AppRelease? {
            require(root.getInt("schemaVersion") == 1) { "更新信息版本不受支持。" }
            val android = root.optJSONObject("android") ?: return null
            val uri = URI(android.getString("url"))
            // Only plain https downloads from the update host's /downloads/ path are accepted
            require(uri.scheme == "https" && uri.host == URI(BuildConfig.UPDATE_BASE_URL).host && uri.port == -1 &&
                    uri.userInfo == null && uri.query == null && uri.fragment == null &&
                    uri.path.matches(Regex("/downloads/folio-[0-9]+\\.[0-9]+\\.[0-9]+\\.apk"))) { "更新下载地址不受信任。" }
            require(android.getString("packageName") == PACKAGE_NAME) { "更新包名不正确。" }
            // The digest is lowercased first so that an uppercase hex digest still passes the
            // 64-character check.
            val sha = android.getString("sha256").lowercase()
            require(sha.matches(Regex("[a-f0-9]{64}"))) { "更新校验信息不完整。" }
            val size = android.getLong("sizeBytes"); require(size in 1..MAX_APK) { "更新文件大小不正确。" }
            val version = android.getString("version"); require(version.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")))
            val versionCode = android.getLong("versionCode"); require(versionCode > 0)
            val sdk = android.getInt("minSdk")
            // Release notes are optional and are cut to 4,000 characters.
            return AppRelease(version, versionCode, sdk, uri.toString(), size, sha, android.optString("releaseNotes").take(4_000))
        }
    }
}
