package jaltaria.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes big-endian values into memory. Writes pass through a buffer, so they reach the byte array
 * only after flush.
 */
public final class ByteArrayDataWriter implements DataWriter {

    private OutputStream bufferedStream;

    private ByteArrayOutputStream byteStream;

    private byte[] buffer;

    private Charset charset;

    public ByteArrayDataWriter() {
        // Scratch space reused by every fixed-size write; at most four bytes are used.
        buffer = new byte[8];
        charset = Charset.forName("UTF-8");

        byteStream = new ByteArrayOutputStream();
        bufferedStream = new BufferedOutputStream(byteStream);
    }

    @Override
    public final void writeByte(final byte value) {
        try {
            buffer[0] = value;
            bufferedStream.write(buffer, 0, 1);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void writeShort(final short value) {
        try {
            // High byte first. The cast keeps the low 8 bits, so 0x1234 writes 0x12 then 0x34.
            buffer[0] = (byte) (value >> 8);
            buffer[1] = (byte) value;
            bufferedStream.write(buffer, 0, 2);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void writeInt(final int value) {
        try {
            // >>> and >> give the same byte here because the cast drops every bit above the lowest
            // eight.
            buffer[0] = (byte) (value >>> 24);
            buffer[1] = (byte) (value >> 16);
            buffer[2] = (byte) (value >> 8);
            buffer[3] = (byte) value;
            bufferedStream.write(buffer, 0, 4);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final void writeBoolean(final boolean value) {
        // Writes 1 for true and 0 for false. The reader treats any nonzero byte as true.
        writeByte((byte) (value ? 1 : 0));
    }

    @Override
    public final void writeString(final String value) {
        try {
            final byte[] bytes;
            final int length;

            // The prefix is the UTF-8 byte count, not the char count: "é" is one char but two
            // bytes. A null value throws before anything is written.
            bytes = value.getBytes(charset);
            length = bytes.length;

            writeInt(length);
            bufferedStream.write(bytes, 0, length);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes the buffered stream, then reopens it over a fresh byte stream
     * that already holds everything written so far.
     */
    @Override
    public final void flush() {
        try {
            final byte[] bytes;

            // Closing pushes the buffered bytes into byteStream. After this the old buffered
            // stream is not used again, so a new pair is built below.
            bufferedStream.close();

            // The snapshot is taken after close so it includes the bytes that were still buffered.
            bytes = byteStream.toByteArray();

            byteStream = new ByteArrayOutputStream();
            bufferedStream = new BufferedOutputStream(byteStream);

            try {
                // Copies the earlier output into the new stream so the bytes are not lost when the
                // streams are replaced.
                bufferedStream.write(bytes, 0, bytes.length);
            } finally {
                bufferedStream.flush();
            }
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final byte[] toByteArray() {
        // Returns only the bytes that have reached byteStream. Writes made since the last flush
        // may still be sitting in the buffer.
        return byteStream.toByteArray();
    }

}
