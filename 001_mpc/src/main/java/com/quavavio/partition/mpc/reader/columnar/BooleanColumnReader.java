/*
 * Reads boolean column entries. It accepts msgpack booleans, strings parsed by
 * Boolean.parseBoolean, and integers, where any nonzero value is true. Any other type is skipped
 * and reads as null. Each entry is decoded once into the holder and served from there until
 * advance resets it.
 */
package com.quavavio.partition.mpc.reader.columnar;

import java.io.IOException;

import org.msgpack.core.MessageIntegerOverflowException;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;

public class BooleanColumnReader
        extends AbstractColumnReader
{
    private final BooleanHolder holder = new BooleanHolder();

    public BooleanColumnReader(MessageUnpacker unpacker)
    {
        super(unpacker);
    }

    @Override
    protected BooleanHolder current()
    {
        return holder;
    }

    public boolean getBoolean()
            throws IOException
    {
        // Returns the holder's field without checking validity, so callers check isNull first.
        return holder.getOrElseUpdate();
    }

    public Value getValue()
            throws IOException
    {
        if (isNull()) {
            return ValueFactory.newNil();
        }
        else {
            return ValueFactory.newBoolean(getBoolean());
        }
    }

    private class BooleanHolder
            extends ColumnValueHolder
    {
        private boolean value;

        public boolean update()
                throws IOException
        {
            if (!isRead) {
                ValueType type = unpacker.getNextFormat().getValueType();
                switch (type) {
                    case BOOLEAN:
                        value = unpacker.unpackBoolean();
                        break;
                    case STRING:
                        // Only "true", in any case, gives true; other strings such as "1" or "yes"
                        // give false and still count as valid.
                        value = Boolean.parseBoolean(unpacker.unpackString());
                        break;
                    case INTEGER:
                        try {
                            // For example, 5 gives true and 0 gives false.
                            value = unpacker.unpackLong() != 0L;
                        }
                        catch (MessageIntegerOverflowException e) {
                            // An integer outside the long range cannot be tested and reads as
                            // null.
                            isValid = false;
                        }
                        break;
                    default:
                        isValid = false;
                        // Skipping keeps the stream aligned even though the value is discarded.
                        unpacker.skipValue();
                        break;
                }
                // Marking the entry read stops later getters and isNull from decoding again within
                // this entry.
                isRead = true;
            }
            return isValid;
        }

        public boolean getOrElseUpdate()
                throws IOException
        {
            update();
            return value;
        }
    }
}
