package com.quavavio.partition.mpc.reader.columnar;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.msgpack.core.MessageUnpacker;
import org.msgpack.core.buffer.MessageBuffer;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;

/**
 * Reads a string column. Strings and binaries give their bytes as stored; integers, floats and
 * booleans give their text; any other type reads as null.
 */
public class StringColumnReader
        extends BytesColumnReader
{
    public StringColumnReader(MessageUnpacker unpacker)
    {
        super(unpacker);
    }

    @Override
    protected MessageBuffer readOtherType(ValueType type)
            throws IOException
    {
        switch (type) {
            case INTEGER:
            case FLOAT:
            case BOOLEAN:
                // unpackValue keeps an integer beyond the long range whole.
                return MessageBuffer.wrap(unpacker.unpackValue().toJson().getBytes(StandardCharsets.UTF_8));
            default:
                return super.readOtherType(type);
        }
    }

    @Override
    public Value getValue()
            throws IOException
    {
        if (isNull()) {
            return ValueFactory.newNil();
        }
        else {
            return ValueFactory.newString(getByteArray());
        }
    }
}
