package com.altatix.process

import java.nio.file.Path

/**
 * A process to start: its [command] line, the folder it runs in (the caller's when null) and the
 * variables laid over the inherited environment, less the keys in [stripEnvKeys] and every key that
 * starts with one of [stripEnvPrefixes].
 */
data class ProcessSpec(
    val command: List<String>,
    val directory: Path? = null,
    val env: Map<String, String> = emptyMap(),
    val stripEnvKeys: Set<String> = emptySet(),
    val stripEnvPrefixes: Set<String> = emptySet(),
)
