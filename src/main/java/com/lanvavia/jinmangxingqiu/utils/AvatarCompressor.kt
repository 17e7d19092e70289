/*
 * Turns an image URI into square 512-pixel JPEG bytes: it decodes with a power-of-two subsample,
 * crops the centre square, scales it, then compresses it, and any exception along the way yields
 * null.
 */
package com.lanvavia.jinmangxingqiu.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.math.min

object AvatarCompressor {
    private const val TARGET_SIDE = 512
    private const val JPEG_QUALITY = 85

    /** 解码、中心裁剪为正方形、缩放到 [TARGET_SIDE]，返回 JPEG 字节。 */
    fun compress(context: Context, uri: Uri): ByteArray? = runCatching {
        val source = ImageDecoder.createSource(context.contentResolver, uri)
        val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            decoder.setTargetSampleSize(sampleSize(info.size.width, info.size.height))
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }.toSquare()

        ByteArrayOutputStream().use { output ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, output)
            output.toByteArray()
        }
    }.getOrNull()

    private fun sampleSize(width: Int, height: Int): Int {
        var size = 1
        // Doubles the sample size while the shorter side still reaches 512 after one more halving;
        // e.g. 3000x4000 gives 1500, then 750, then 375 (below 512), so it returns 4 and decodes
        // about 750x1000.
        while (min(width, height) / (size * 2) >= TARGET_SIDE) size *= 2
        return size
    }

    private fun Bitmap.toSquare(): Bitmap {
        val side = min(width, height)
        val cropped = Bitmap.createBitmap(
            this,
            (width - side) / 2,
            (height - side) / 2,
            side,
            side
        )
        // A crop already 512 wide skips rescaling; smaller crops are scaled up, larger ones down.
        if (side == TARGET_SIDE) return cropped
        return Bitmap.createScaledBitmap(cropped, TARGET_SIDE, TARGET_SIDE, true)
    }
}
