package com.altatix.ai

import app.agent.JsonSupport
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

/**
 * A key file the user saved in-app.
 */
class KeyStore(private val path: Path) {

    /**
     * Fields are nullable, so a file may carry only some of them.
     */
    data class Saved(
        val apiKey: String? = null,
        val model: String? = null,
        val thinking: String? = null,
        val provider: String? = null,
        val endpoint: String? = null,
        val openaiApiKey: String? = null,
        val readRepoRules: Boolean? = null,
        val lightProvider: String? = null
    ) {
        /**
         * Blank strings count as unset, so a file holding only blank or null fields loads as null.
         */
        fun isEmpty(): Boolean =
            apiKey.isNullOrBlank() && openaiApiKey.isNullOrBlank() && model.isNullOrBlank() &&
                thinking.isNullOrBlank() && provider.isNullOrBlank() &&
                endpoint.isNullOrBlank() && readRepoRules == null && lightProvider == null
    }

    /** The saved file, or null when there isn't one or it can't be read. */
    fun load(): Saved? {
        return try {
            if (!Files.isRegularFile(path)) return null
            JsonSupport.mapper
                .readValue(Files.readString(path), Saved::class.java)
                .takeIf { !it.isEmpty() }
        } catch (exception: Exception) {
            // Report only the exception type: the file holds secrets.
            System.err.println("Ignoring ${path.fileName}: it could not be read (${exception::class.simpleName}).")
            // A read or parse failure is handled the same as having no saved file.
            null
        }
    }

    /** Written as a whole via a temp file, then moved into place. */
    fun save(saved: Saved) {
        Files.createDirectories(path.parent)
        val tmp = path.resolveSibling("${path.fileName}.tmp")
        // A temp file left by an interrupted save would make createFile throw, so it is removed
        // first.
        Files.deleteIfExists(tmp)
        // 0600 before any secret lands, so it is never world-readable in transit.
        try {
            Files.createFile(
                tmp,
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))
            )
        } catch (ignored: Throwable) {
            // POSIX permissions could not be set: create the file plainly.
            Files.createFile(tmp)
        }
        Files.writeString(tmp, JsonSupport.toJson(saved))
        // Readers see either the old file or the new one, never a partial write; the move throws
        // where the file system cannot move atomically.
        Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    fun delete() {
        Files.deleteIfExists(path)
    }
}
