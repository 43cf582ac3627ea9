package com.altatix.ai

/**
 * One item of folder activity, tagged by [kind]: something said, a file, a
 * search, a listing or a command.
 */
data class FolderRead(val kind: String, val text: String) {
    /**
     * Values for kind; the constructor checks none of them, so any string passes.
     */
    companion object {
        const val SAID = "said"
        const val FILE = "file"
        const val SEARCH = "search"
        const val LIST = "list"
        const val COMMAND = "command"
    }
}
