package jaltaria.io;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads big-endian values from an in-memory byte array, in the same layout that
 * ByteArrayDataWriter produces.
 */
public final class ByteArrayDataReader implements DataReader {

    private InputStream bufferedStream;

    private ByteArrayInputStream byteStream;

    private byte[] buffer;

    private Charset charset;

    public ByteArrayDataReader(final byte[] bytes) {
        // Scratch space reused by every fixed-size read, so no read allocates. Four bytes is the
        // most any read here uses.
        buffer = new byte[8];
        charset = Charset.forName("UTF-8");

        byteStream = new ByteArrayInputStream(bytes);
        bufferedStream = new BufferedInputStream(byteStream);
    }

    @Override
    public final byte readByte() {
        try {
            bufferedStream.read(buffer, 0, 1);
            return buffer[0];
        } catch (final IOException e) {
            // Wrapped as unchecked so the DataReader methods need not declare IOException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public final short readShort() {
        try {
            bufferedStream.read(buffer, 0, 2);
            // The first byte is the high byte. Masking with 0xFF stops sign extension: bytes 0x01,
            // 0xFF give 256 | 255 = 511, not -1.
            return (short) (((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF));
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final int readInt() {
        try {
            bufferedStream.read(buffer, 0, 4);
            // Big-endian, so bytes 00 00 01 02 give 258. Each byte is masked so a negative byte
            // cannot set the upper bits.
            return ((buffer[0] & 0xFF) << 24) |
                    ((buffer[1] & 0xFF) << 16) |
                    ((buffer[2] & 0xFF) << 8) |
                    (buffer[3] & 0xFF);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final float readFloat() {
        // Reinterprets the four bytes as IEEE 754 bits; no numeric conversion takes place.
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public final boolean readBoolean() {
        // Any nonzero byte reads as true, not only 1.
        return readByte() != 0;
    }

    @Override
    public final String readString() {
        try {
            final int length;
            final byte[] bytes;

            // Strings are stored as a 4-byte length followed by UTF-8 bytes.
            length = readInt();

            // Negative lengths and lengths past the remaining bytes are rejected before
            // allocating, so a corrupt prefix cannot request a huge array.
            if (length < 0 || length > bufferedStream.available()) {
                throw new IOException("Invalid string length: " + length);
            }

            bytes = new byte[length];
            bufferedStream.read(bytes, 0, length);

            // Interned, so equal strings read many times share one instance.
            return new String(bytes, charset).intern();
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void close() {
        try {
            bufferedStream.close();
        } catch (final IOException e){
            throw new RuntimeException(e);
        }
    }

}
