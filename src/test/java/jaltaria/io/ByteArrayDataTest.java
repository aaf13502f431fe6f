/*
 * Round-trips values through ByteArrayDataWriter and ByteArrayDataReader. Each test writes values,
 * flushes, builds a reader over toByteArray and reads the values back with the same types in the
 * same order.
 */
package jaltaria.io;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ByteArrayDataTest {

    @Test
    void valuesWrittenAndFlushedAreReadBackInOrder() {
        final DataWriter writer = new ByteArrayDataWriter();
        writer.writeByte((byte) -5);
        // 0x81FE is 33278, too large for a short, so the cast gives -32258 and the check shows
        // that the sign bit survives.
        writer.writeShort((short) 0x81FE);
        writer.writeInt(-123456789);
        writer.writeBoolean(true);
        writer.writeBoolean(false);
        writer.writeString("caf\u00e9 \u20ac");
        // The float is stored as its int bits, pinning that readFloat decodes exactly what
        // writeInt of those bits produced.
        writer.writeInt(Float.floatToIntBits(1.5f));
        writer.flush();

        final DataReader reader = new ByteArrayDataReader(writer.toByteArray());
        assertEquals(-5, reader.readByte());
        assertEquals((short) 0x81FE, reader.readShort());
        assertEquals(-123456789, reader.readInt());
        assertTrue(reader.readBoolean());
        assertFalse(reader.readBoolean());
        assertEquals("caf\u00e9 \u20ac", reader.readString());
        assertEquals(1.5f, reader.readFloat());
        reader.close();
    }

    @Test
    void valuesWrittenAfterAFlushAreKept() {
        final DataWriter writer = new ByteArrayDataWriter();
        writer.writeInt(7);
        writer.writeString("first");
        // A flush between writes must neither drop the earlier values nor restart the buffer.
        writer.flush();
        writer.writeShort((short) 300);
        writer.writeBoolean(true);
        writer.flush();

        final DataReader reader = new ByteArrayDataReader(writer.toByteArray());
        assertEquals(7, reader.readInt());
        assertEquals("first", reader.readString());
        assertEquals((short) 300, reader.readShort());
        assertTrue(reader.readBoolean());
        reader.close();
    }

    @Test
    void readStringRefusesALengthPastWhatIsLeft() {
        final DataWriter writer = new ByteArrayDataWriter();
        // The int is read as a string length of 10 with only one byte after it, so readString must
        // throw rather than return a short string.
        writer.writeInt(10);
        writer.writeByte((byte) 'a');
        writer.flush();

        assertThrows(RuntimeException.class, new ByteArrayDataReader(writer.toByteArray())::readString);
    }

}
