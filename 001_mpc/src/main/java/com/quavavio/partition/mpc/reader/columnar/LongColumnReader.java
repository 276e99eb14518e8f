/*
 * Reads integer column entries. Integers within the long range are taken directly, floats are
 * truncated, strings are parsed with Guava's Longs.tryParse, and booleans become 1 or 0.
 * Out-of-range integers, unparsable strings and other types read as null. Each entry is decoded
 * once into the holder until advance resets it.
 */
package com.quavavio.partition.mpc.reader.columnar;

import com.google.common.primitives.Longs;

import java.io.IOException;

import org.msgpack.core.MessageIntegerOverflowException;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;

public class LongColumnReader
        extends AbstractColumnReader
{
    private final LongHolder holder = new LongHolder();

    public LongColumnReader(MessageUnpacker unpacker)
    {
        super(unpacker);
    }

    @Override
    protected LongHolder current()
    {
        return holder;
    }

    public long getLong()
            throws IOException
    {
        return holder.getOrElseUpdate();
    }

    @Override
    public double getDouble()
            throws IOException
    {
        // Widened to double; values above 2^53 in magnitude may round.
        return holder.getOrElseUpdate();
    }

    public Value getValue()
            throws IOException
    {
        if (isNull()) {
            return ValueFactory.newNil();
        }
        else {
            return ValueFactory.newInteger(getLong());
        }
    }

    private class LongHolder
            extends ColumnValueHolder
    {
        private long value;

        public boolean update()
                throws IOException
        {
            if (!isRead) {
                ValueType type = unpacker.getNextFormat().getValueType();
                switch (type) {
                    case INTEGER:
                        try {
                            value = unpacker.unpackLong();
                        }
                        catch (MessageIntegerOverflowException e) {
                            // For example, the uint64 value 2^64-1 reads as null here, unlike in
                            // DoubleColumnReader, which converts it.
                            isValid = false;
                        }
                        break;
                    case FLOAT:
                        // Narrowing truncates toward zero and saturates: 3.7 gives 3, NaN gives 0,
                        // and 1e30 gives Long.MAX_VALUE.
                        value = (long) unpacker.unpackDouble();
                        break;
                    case STRING:
                        // tryParse returns null for text such as "12.5" or "", which marks the
                        // entry invalid; "-42" gives -42.
                        Long parsed = Longs.tryParse(unpacker.unpackString());
                        if (parsed == null) {
                            isValid = false;
                        }
                        else {
                            value = parsed;
                        }
                        break;
                    case BOOLEAN:
                        // true gives 1 and false gives 0.
                        value = unpacker.unpackBoolean() ? 1L : 0L;
                        break;
                    default:
                        isValid = false;
                        // Skipping keeps the stream aligned with the next entry.
                        unpacker.skipValue();
                        break;
                }
                isRead = true;
            }
            return isValid;
        }

        public long getOrElseUpdate()
                throws IOException
        {
            update();
            return value;
        }
    }
}
