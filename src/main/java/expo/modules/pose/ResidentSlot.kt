package expo.modules.pose

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock

/**
 * A single resident AutoCloseable slot with evict-on-change: exactly one value
 * is resident at a time, switching evicts the old one first (under the slot's
 * exclusive lock, so no block is running on it), and a failed load leaves the
 * slot empty-and-retryable.
 */
internal class ResidentSlot<K : Any, V : AutoCloseable>(private val load: (K) -> V) :
    AutoCloseable {
    // Written under [lock]'s write side.
    @Volatile
    private var key: K? = null
    /**
     * Read and written only under the lock; key is volatile so residentKey can be read without it.
     */
    private var value: V? = null
    private val lock = ReentrantReadWriteLock()

    /** The resident key, null when the slot is empty. */
    val residentKey: K?
        get() = key

    private fun evict() {
        val old = value
        // Fields are cleared before close, so the slot is empty even if close throws.
        value = null
        key = null
        if (old != null) {
            try {
                old.close()
            } catch (_: Exception) {
                // Best-effort close.
            }
        }
    }

    /**
     * Brings [k] resident if needed (caller holds the write lock). A load
     * failure is wrapped in [LoadFailed] and leaves the slot empty.
     */
    private fun switchTo(k: K): V {
        value?.let { if (key == k) return it }
        // The old value is closed before loading, so two values are never resident at once.
        evict()
        try {
            val fresh = load(k)
            value = fresh
            key = k
            return fresh
        } catch (e: Throwable) {
            // The slot is already empty here, so the next call retries the load.
            throw LoadFailed(k, e)
        }
    }

    /** Evicts the resident value; blocks until no block holds the slot. */
    override fun close() {
        lock.writeLock().withLock { evict() }
    }

    class LoadFailed(val key: Any, cause: Throwable) : RuntimeException(cause)

    /**
     * Runs [block] on the resident [k] under the shared read lock: concurrent
     * calls pass through together, switches wait for them. A switch takes the
     * write lock and downgrades it to the read lock for [block].
     */
    fun <R> use(k: K, block: (V) -> R): R {
        /**
         * Block must not call use with another key: a read-lock holder cannot take the write lock
         * and would wait forever.
         */
        lock.read {
            val current = value
            if (key == k && current != null) return block(current)
        }
        /**
         * The read lock cannot be upgraded, so another thread may switch in between; switchTo
         * checks the key again.
         */
        lock.writeLock().lock()
        val current = try {
            switchTo(k)
        } catch (e: Throwable) {
            lock.writeLock().unlock()
            throw e
        }
        // Downgrade: take the read lock before releasing the write lock.
        lock.readLock().lock()
        lock.writeLock().unlock()
        try {
            return block(current)
        } finally {
            lock.readLock().unlock()
        }
    }

    /**
     * Non-blocking variant of [use]: returns null instead of waiting when
     * threads are queued on the lock or it cannot be taken right away.
     */
    fun <R> tryUse(k: K, block: (V) -> R): R? {
        // Yields to queued writers so a pending switch is not starved by polling readers.
        if (lock.hasQueuedThreads() || !lock.readLock().tryLock()) return null
        try {
            val current = value
            if (key == k && current != null) return block(current)
        } finally {
            lock.readLock().unlock()
        }
        // This fails while any reader, including another key's block, holds the slot, and the
        // method then returns null.
        if (!lock.writeLock().tryLock()) return null
        val current = try {
            switchTo(k)
        } catch (e: Throwable) {
            lock.writeLock().unlock()
            throw e
        }
        // Downgrade: take the read lock before releasing the write lock.
        lock.readLock().lock()
        lock.writeLock().unlock()
        try {
            return block(current)
        } finally {
            lock.readLock().unlock()
        }
    }
}
