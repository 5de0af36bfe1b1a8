/*
 * Renders one byte as two lowercase hex digits, e.g. -1 gives ff.
 */
package com.torromex.m0

internal object HexByteFormatter : (Byte) -> CharSequence {
  override fun invoke(value: Byte): CharSequence = String.format("%02x", value)
}
