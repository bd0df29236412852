package com.taldano.plugin.common

import android.graphics.RectF

object RectUtils {

  /** Turns rect, in fractions of bounds, from the displayed orientation back to the stored one. */
  fun rotateRect(degrees: Int, bounds: RectF, rect: RectF) {
    val (l, t, r, b) = listOf(rect.left, rect.top, rect.right, rect.bottom)
    val mirrorX = { x: Float -> bounds.left + bounds.right - x }
    val mirrorY = { y: Float -> bounds.top + bounds.bottom - y }
    // Any other degrees, 0 included, leave rect unchanged. For example, 90 turns (0, 0, .5, .25)
    // in unit bounds into (0, .5, .25, 1).
    when (degrees) {
      90 -> rect.set(t, mirrorX(r), b, mirrorX(l))
      180 -> rect.set(mirrorX(r), mirrorY(b), mirrorX(l), mirrorY(t))
      270 -> rect.set(mirrorY(b), l, mirrorY(t), r)
    }
  }
}
