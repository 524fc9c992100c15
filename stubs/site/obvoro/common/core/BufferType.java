// Stand-in for the platform's MemoryBuffer key kinds.
package site.obvoro.common.core;

public enum BufferType {
    /** Per-user, per-form memory (search conditions, one-shot messages). */
    getUserForm,
    /** Cached department name per corp and department code. */
    getDeptName
}
