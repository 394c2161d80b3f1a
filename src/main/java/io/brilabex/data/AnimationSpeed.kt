/*
 * Three speed levels, declared SLOW to FAST, so ordinals rise 0 to 2.
 */
package io.brilabex.data

enum class AnimationSpeed {
    SLOW, MEDIUM, FAST
}
