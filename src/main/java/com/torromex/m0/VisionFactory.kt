/*
 * Builds a new M0Vision on each call.
 */
package com.torromex.m0

internal object VisionFactory : () -> M0Vision {
  override fun invoke(): M0Vision = M0Vision()
}
