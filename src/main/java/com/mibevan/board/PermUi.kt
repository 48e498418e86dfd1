/*
 * Three permission states for display: granted, ask, or blocked.
 */
package com.mibevan.board

enum class PermUi { GRANTED, ASK, BLOCKED }
