package com.altatix.ai.session

/**
 * A capability profile the agent can use.
 *
 * [tools] lists the tools the skill works with. [appliesTo], when set, is the set of keywords
 * that decides whether the skill fits at all; an empty list means it always fits.
 */
data class SessionSkill(
    val id: String,
    val description: String,
    val prompt: String,
    val tools: List<String> = emptyList(),
    val appliesTo: List<String> = emptyList(),
    /**
     * Pattern that marks a question as invoking this skill. Null means it is never invoked this way.
     */
    val trigger: Regex? = null,
) {
    /**
     * Whether some entry of [found] contains one of the [appliesTo] keywords, ignoring case.
     * Always true when [appliesTo] is empty.
     */
    fun fits(found: Set<String>): Boolean =
        appliesTo.isEmpty() || appliesTo.any { keyword -> found.any { it.contains(keyword, ignoreCase = true) } }

    /**
     * True when [trigger] matches somewhere in [question]. A null trigger never matches.
     */
    fun calledBy(question: String): Boolean = trigger?.containsMatchIn(question) == true
}
