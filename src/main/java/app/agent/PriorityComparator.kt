/*
 * Sorts live blocks by ascending priority, so LiveStateBuilder drops the highest priority values
 * first when over budget.
 */
package app.agent

import com.altatix.ai.session.LiveBlock

internal class PriorityComparator : Comparator<LiveBlock> {
    override fun compare(
        a: LiveBlock,
        b: LiveBlock,
    ): Int = compareValues(a.priority, b.priority)
}
