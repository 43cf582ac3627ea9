package com.altatix.ai.provider.cli

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// Caps concurrent CLI calls per key. The cap is shared by every caller
// that looks up the same key. [Priority] admits interactive callers
// ahead of batch/housekeeping waiters, reserving headroom so background
// work cannot fill the pool.
class CliGate(
    private val limit: Int = 8,
    private val reserved: Int = 2,
) {
    init {
        // Background classes are capped at limit - reserved, so requiring reserved < limit keeps
        // that cap at one or more. With the defaults, batch and housekeeping together hold at most
        // 6 of the 8 permits.
        require(limit >= 1 && reserved >= 0 && reserved < limit) {
            "A gate lets at least one housekeeping call in"
        }
    }

    /// What kind of work a call is, for fairness accounting.
    enum class Priority {
        /// An interactive call, admitted ahead of everything else.
        INTERACTIVE,

        /// Background work that can tolerate a short wait behind
        /// interactive traffic.
        BATCH,

        /// The lowest class of background work.
        HOUSEKEEPING,
    }

    private val mutex = Mutex()
    /**
     * Counts permits held, including ones already handed to a queued waiter that has not resumed
     * yet. It is only read or changed while holding mutex.
     */
    private var active = 0
    private val interactiveQueue = ArrayDeque<CompletableDeferred<Unit>>()
    private val batchQueue = ArrayDeque<CompletableDeferred<Unit>>()
    private val housekeepingQueue = ArrayDeque<CompletableDeferred<Unit>>()

    /// Runs [block] holding one of the gate's permits, queueing FIFO
    /// when the pool is saturated. High-priority callers are admitted
    /// ahead of lower-priority waiters; batch and housekeeping callers
    /// are admitted only while their class has capacity (both keep
    /// [reserved] permits free), so interactive traffic finds room
    /// immediately.
    ///
    /// Cancellation-safe: a caller waiting for a slot can be
    /// cancelled, and a caller can be cancelled after it is granted
    /// the slot but before its body starts running (the permit is
    /// re-released in either case). The release runs in a
    /// [NonCancellable] context so a cancel of the OUTER call does
    /// not race with the permit return — without this a queued waiter
    /// granted a slot right as its caller is cancelled would leak the
    /// slot forever.
    suspend fun <T> withPermit(priority: Priority, block: suspend () -> T): T {
        // This call sits outside the try: if acquire throws, no permit is held here, and acquire
        // has already returned any slot granted during the cancel.
        acquire(priority)
        return try {
            block()
        } finally {
            // NonCancellable: still run to completion when the
            // enclosing coroutine is being cancelled, then surface the
            // cancellation to the caller once the permit is back.
            withContext(NonCancellable) {
                mutex.withLock { releaseLocked() }
            }
        }
    }

    private suspend fun acquire(priority: Priority) {
        val slot =
            mutex.withLock {
                // Interactive jumps any batch/housekeeping waiters, but
                // stays behind interactive waiters (FIFO among its own
                // class).
                val admit =
                    when (priority) {
                        // Interactive callers may take all limit permits, including the reserved
                        // ones. With the defaults, one is still admitted while 6 background calls
                        // and one other interactive call run.
                        Priority.INTERACTIVE ->
                            interactiveQueue.isEmpty() && active < limit
                        // Batch may neither jump an interactive waiter
                        // nor take the reserved headroom.
                        Priority.BATCH ->
                            interactiveQueue.isEmpty() &&
                                batchQueue.isEmpty() &&
                                active < limit - reserved
                        // Housekeeping also stays behind batch: it is
                        // strictly the lowest class, keeping the
                        // reserved headroom free for interactive
                        // callers that arrive later.
                        Priority.HOUSEKEEPING ->
                            interactiveQueue.isEmpty() &&
                                batchQueue.isEmpty() &&
                                housekeepingQueue.isEmpty() &&
                                active < limit - reserved
                    }
                if (admit) {
                    active++
                    null
                } else {
                    // Queued under the lock but awaited after the lock is released, so releases
                    // can run while this caller waits.
                    CompletableDeferred<Unit>().also {
                        when (priority) {
                            Priority.INTERACTIVE -> interactiveQueue.addLast(it)
                            Priority.BATCH -> batchQueue.addLast(it)
                            Priority.HOUSEKEEPING -> housekeepingQueue.addLast(it)
                        }
                    }
                }
            } ?: return
        try {
            slot.await()
        } catch (cancel: CancellationException) {
            withContext(NonCancellable) {
                mutex.withLock {
                    // Each deferred sits in at most one queue. If none still holds it,
                    // releaseLocked has already counted it in active.
                    val stillQueued =
                        interactiveQueue.remove(slot) ||
                            batchQueue.remove(slot) ||
                            housekeepingQueue.remove(slot)
                    // The slot was handed to us concurrently with the
                    // cancellation — return it or the permit pool
                    // shrinks by one.
                    if (!stillQueued) releaseLocked()
                }
            }
            throw cancel
        }
    }

    /**
     * Caller must hold mutex. Each wake-up bumps active before completing the deferred, so the
     * resumed caller does not count itself again.
     */
    private fun releaseLocked() {
        active--
        // Interactive first, then the batch headroom, then the
        // housekeeping headroom — each class only up to its own
        // admission ceiling.
        while (interactiveQueue.isNotEmpty() && active < limit) {
            active++
            interactiveQueue.removeFirst().complete(Unit)
        }
        // Interactive waiters left over mean active == limit, so no background slot is free
        // either.
        while (
            interactiveQueue.isEmpty() &&
            batchQueue.isNotEmpty() &&
            active < limit - reserved
        ) {
            active++
            batchQueue.removeFirst().complete(Unit)
        }
        while (
            interactiveQueue.isEmpty() &&
            batchQueue.isEmpty() &&
            housekeepingQueue.isNotEmpty() &&
            active < limit - reserved
        ) {
            active++
            housekeepingQueue.removeFirst().complete(Unit)
        }
    }

    companion object {
        /**
         * Entries are never removed. computeIfAbsent creates at most one gate per key, so
         * concurrent first lookups share it.
         */
        private val gates = ConcurrentHashMap<String, CliGate>()

        /**
         * The key is not used: every gate gets the default limits.
         */
        private fun createGate(key: String): CliGate = CliGate()

        /// Returns the shared gate for the given key, creating one with
        /// the default limits on first use.
        fun forKey(key: String): CliGate = gates.computeIfAbsent(key, ::createGate)
    }
}
