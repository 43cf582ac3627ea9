package com.altatix.ai.cli

import com.altatix.ai.FolderRead

/** The result of one CLI session: the answer plus the folder reads made on the way. */
data class CliSessionResult(val text: String, val reads: List<FolderRead>)
