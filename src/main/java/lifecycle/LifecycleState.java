/*
 * Enumerates six named lifecycle states.
 */
package lifecycle;

public enum LifecycleState {
    ACTIVE,
    COMPOSING,
    GONE,
    INACTIVE,
    PAUSE,
    BACKGROUND
}
