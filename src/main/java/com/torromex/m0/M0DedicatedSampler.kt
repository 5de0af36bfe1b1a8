/*
 * Wraps an optionally loaded native library whose two JNI functions fill an output ByteBuffer from
 * an RGBA ByteBuffer, either for a range of grid cells or for one crop box with index and weight
 * tables; check available first, since calling either function throws UnsatisfiedLinkError when
 * loading failed.
 */
package com.torromex.m0

import android.util.Log
import java.nio.ByteBuffer

object M0DedicatedSampler {
    /**
     * Lazy, so loading is tried only once; a LinkageError is logged and becomes false instead of
     * propagating to the caller.
     */
    val available: Boolean by lazy {
        try {
            System.loadLibrary("dedicated_sampler")
            true
        } catch (error: LinkageError) {
            Log.e("M0NativeGridReader", "Dedicated native sampler unavailable", error)
            false
        }
    }

    @JvmStatic
    external fun fill(
        rgba: ByteBuffer,
        width: Int,
        height: Int,
        cols: Int,
        originX: Double,
        originY: Double,
        pitchX: Double,
        pitchY: Double,
        start: Int,
        count: Int,
        output: ByteBuffer,
    ): Boolean

    @JvmStatic
    external fun fillColor48(
        rgba: ByteBuffer,
        width: Int,
        height: Int,
        x0: Int,
        y0: Int,
        x1: Int,
        y1: Int,
        xIndices: IntArray,
        xWeights: DoubleArray,
        yIndices: IntArray,
        yWeights: DoubleArray,
        slot: Int,
        output: ByteBuffer,
    ): Boolean
}
