/*
 * Converts a VectorShape to and from a little-endian byte array of outline rings. encode sizes the
 * buffer exactly from the ring lengths before writing. decode returns an empty shape for short
 * input, an unknown version or an implausible part count. It stops at the first truncated or
 * degenerate ring but keeps the rings already read.
 */
package com.sydarix.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * {@link VectorShape} 的二进制编解码。纯 Java。格式（小端、版本首标）：
 *
 * <pre>
 *   int version ; int partCount ;
 *   partCount 个：  int pointCount ; pointCount × (double x, double z)
 * </pre>
 */
public final class VectorCodec {
    public static final int CODEC_VERSION = 1;

    private VectorCodec() {}

    public static byte[] encode(VectorShape shape) {
        // A null shape is written as a header only, with a part count of zero.
        List<double[]> parts = shape == null ? List.of() : shape.outlinePoints();
        int points = 0;
        for (double[] ring : parts) {
            // Each ring array holds interleaved x,z values, so its point count is half its length.
            points += ring.length / 2;
        }

        // The size is exact: 8 header bytes, 4 per ring count and 16 per point. For example, one
        // 4-point ring takes 8 + 4 + 64 = 76 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(8 + parts.size() * 4 + points * 16).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(CODEC_VERSION);
        buffer.putInt(parts.size());
        for (double[] ring : parts) {
            int count = ring.length / 2;
            buffer.putInt(count);
            for (int i = 0; i < count; i++) {
                buffer.putDouble(ring[i * 2]);
                buffer.putDouble(ring[i * 2 + 1]);
            }
        }
        return buffer.array();
    }

    public static VectorShape decode(byte[] data) {
        if (data == null || data.length < 8) {
            return VectorShape.empty();
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

        int version = buffer.getInt();
        if (version != CODEC_VERSION) {
            return VectorShape.empty();
        }

        int partCount = buffer.getInt();
        // Zero parts, as written for a null shape, decode to an empty shape.
        if (partCount <= 0 || partCount > 1_000_000) {
            return VectorShape.empty();
        }

        List<double[]> parts = new ArrayList<>(partCount);
        for (int p = 0; p < partCount && buffer.remaining() >= 4; p++) {
            int count = buffer.getInt();
            // A ring with fewer than three points, or more points than the remaining bytes hold,
            // ends reading. The long cast keeps count*16 from overflowing.
            if (count < 3 || buffer.remaining() < (long) count * 16) {
                break;
            }
            double[] ring = new double[count * 2];
            for (int i = 0; i < count; i++) {
                ring[i * 2] = buffer.getDouble();
                ring[i * 2 + 1] = buffer.getDouble();
            }
            parts.add(ring);
        }
        // Only the complete rings read so far are passed to the shape factory.
        return VectorShape.ofPoints(parts);
    }
}
