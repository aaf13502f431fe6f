package jaltaria.io;

/**
 * Reads typed values in sequence; each call consumes the next bytes of the source.
 */
public interface DataReader {

    public byte readByte();

    public short readShort();

    public int readInt();

    public float readFloat();

    public boolean readBoolean();

    public String readString();

    public void close();

}
