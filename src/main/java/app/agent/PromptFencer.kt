package app.agent

import com.altatix.aiagent.guard.InjectionDetector
import com.altatix.aiagent.guard.InjectionGuard
import com.altatix.aiagent.guard.InjectionVerdict
import com.altatix.aiagent.guard.UntrustedContent
import java.security.SecureRandom
import java.util.HexFormat
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Holds the shared [InjectionGuard] that fences untrusted data, its system-prompt policy text, and a
 * per-process HMAC key used to replace a fenced span's nonce with a tag.
 */
object PromptFencer {

    /** The guard composed with [CleanDetector], so it only fences. */
    private val guard: InjectionGuard = InjectionGuard(CleanDetector)

    /** A detector that always returns CLEAN, because the guard is used for fencing only. */
    private object CleanDetector : InjectionDetector {
        override suspend fun inspect(content: UntrustedContent): InjectionVerdict = InjectionVerdict.CLEAN
    }

    /** The guard's system-prompt policy text. */
    val systemPolicy: String = guard.systemPolicy

    // A per-process HMAC key, random at startup and never shown to the model.
    private val hmacKey = SecretKeySpec(ByteArray(32).apply { SecureRandom().nextBytes(this) }, "HmacSHA256")
    /**
     * Anchored at the start, so it captures the nonce only from the header's opening marker, as a
     * run of word characters.
     */
    private val noncePattern = Regex("""^<<<UNTRUSTED_DATA (\w+) """)

    /** Fences [data] as untrusted, tagged by [tool]. */
    fun fence(data: String, tool: String): String = guard.fence(data, tool)

    /**
     * Fences [data] exactly as [fence] does, then swaps the span's nonce for the HMAC tag of [token]
     * in the header (first line) and footer (after the last line break) only. If no nonce is found or
     * the fenced text has no header/footer split, the fenced text is returned unchanged.
     */
    fun replaceTagToken(data: String, tool: String, token: String): String {
        val fenced = guard.fence(data, tool)
        val nonce = noncePattern.find(fenced)?.groupValues?.get(1) ?: return fenced
        val tag = hmacTag(token)
        val splitAt = fenced.indexOf('\n')
        val endAt = fenced.lastIndexOf('\n')
        // With fewer than two line breaks, endAt is -1 or equal to splitAt, so there is no
        // separate footer.
        if (splitAt < 0 || endAt <= splitAt) return fenced
        val header = fenced.substring(0, splitAt)
        val raw = fenced.substring(splitAt, endAt + 1) // "\n" + raw + "\n"
        val footer = fenced.substring(endAt + 1)
        // Only the header and footer are rewritten, so any copy of the nonce inside data stays as
        // it was.
        return header.replaceFirst(nonce, tag) + raw + footer.replaceFirst(nonce, tag)
    }

    /** The HMAC-SHA256 tag of [token] under the per-process key: its first 8 bytes as 16 hex chars. */
    fun hmacTag(token: String): String {
        // A new Mac per call, since a Mac instance keeps state and is not safe to share across
        // threads.
        val mac = Mac.getInstance("HmacSHA256").apply { init(hmacKey) }
        // Keeps the first 8 of the 32 digest bytes, giving 16 hex characters. The token is encoded
        // as UTF-8.
        return HexFormat.of().formatHex(mac.doFinal(token.toByteArray()), 0, 8)
    }
}
