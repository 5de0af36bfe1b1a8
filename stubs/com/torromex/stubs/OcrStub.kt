/*
 * Stand-in for ML Kit's OCR runtime, which starts only on a device (its init provider, Firebase
 * components and native model). Two Robolectric shadows, listed in robolectric.properties:
 *   TextRecognition.getClient(options) -> an InkBandRecognizer
 *   InputImage.fromBitmap(bitmap, rotation) -> the InputImage from its own (Bitmap, Int) constructor,
 *                                            without ML Kit's usage log (which needs MlKitContext)
 * The recognizer reads no glyphs: each horizontal band of ink (rows holding a pixel darker than
 * mid-grey, separated by rows holding none) becomes one line "?" with confidence 0, boxed by the
 * band's ink extent; all lines go in one block.
 */
package com.torromex.stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.media.Image
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.odml.image.MlImage
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.interfaces.Detector
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(TextRecognition::class)
class ShadowTextRecognition {
    companion object {
        @JvmStatic @Implementation
        fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = InkBandRecognizer()
    }
}

@Implements(InputImage::class)
class ShadowInputImage {
    companion object {
        @JvmStatic @Implementation
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage = ReflectionHelpers.callConstructor(
            InputImage::class.java,
            ClassParameter.from(Bitmap::class.java, bitmap),
            ClassParameter.from(Int::class.javaPrimitiveType, rotationDegrees))
    }
}

class InkBandRecognizer : TextRecognizer {
    override fun process(image: InputImage): Task<Text> {
        // This stub reads only bitmap-backed images and throws otherwise; ML Kit also reads
        // byte-buffer and media-image inputs.
        val bmp = image.bitmapInternal ?: throw UnsupportedOperationException("bitmap images only")
        val w = bmp.width
        val row = IntArray(w)
        val lines = ArrayList<Text.Line>()
        var top = -1
        var left = w
        var right = -1
        for (y in 0..bmp.height) {
            var first = -1
            var last = -1
            if (y < bmp.height) {
                bmp.getPixels(row, 0, w, 0, y, w, 1)
                for (x in 0 until w) {
                    val p = row[x]
                    if (Color.red(p) + Color.green(p) + Color.blue(p) < 3 * 128) {
                        if (first < 0) first = x
                        last = x
                    }
                }
            }
            if (first >= 0) {
                if (top < 0) top = y
                left = minOf(left, first)
                right = maxOf(right, last)
            } else if (top >= 0) {
                lines += Text.Line("?", Rect(left, top, right + 1, y), emptyList<Any>(), "und", null, emptyList<Any>(), 0f, 0f)
                top = -1
                left = w
                right = -1
            }
        }
        val text = lines.joinToString("\n") { it.text }
        val extent = Rect().apply { lines.forEach { line -> line.boundingBox?.let(::union) } }
        return Tasks.forResult(Text(text, listOf(Text.TextBlock(text, extent, emptyList<Any>(), "und", null, lines))))
    }

    override fun close() {}

    override fun getDetectorType(): Int = Detector.TYPE_TEXT_RECOGNITION

    /**
     * These overloads throw in this stub, whereas ML Kit's recognizer processes these inputs.
     */
    override fun process(image: MlImage): Task<Text> = throw UnsupportedOperationException()
    override fun process(bitmap: Bitmap, rotationDegrees: Int): Task<Text> = throw UnsupportedOperationException()
    override fun process(image: Image, rotationDegrees: Int): Task<Text> = throw UnsupportedOperationException()
    override fun process(image: Image, rotationDegrees: Int, matrix: Matrix): Task<Text> = throw UnsupportedOperationException()
    override fun process(buffer: ByteBuffer, width: Int, height: Int, rotationDegrees: Int, format: Int): Task<Text> =
        throw UnsupportedOperationException()
    override fun getOptionalFeatures(): Array<Feature> = throw UnsupportedOperationException()
}
