package app.agent

import com.altatix.ai.FolderRead
import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Coroutine context element carrying the folder that may be read and a callback taking [FolderRead]. */
internal class FolderReadContext(
    val path: Path,
    val callback: (FolderRead) -> Unit,
) : AbstractCoroutineContextElement(Key) {
    /**
     * The companion is the key, so coroutineContext[FolderReadContext] finds this element.
     */
    companion object Key : CoroutineContext.Key<FolderReadContext>
}
