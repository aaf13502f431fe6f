package jaltaria.io;

/**
 * Writes typed values in sequence; toByteArray returns only what has reached the underlying bytes.
 */
public interface DataWriter {

    public void writeByte(final byte value);

    public void writeShort(final short value);

    public void writeInt(final int value);

    public void writeBoolean(final boolean value);

    public void writeString(final String value);

    public void flush();

    public byte[] toByteArray();

}
