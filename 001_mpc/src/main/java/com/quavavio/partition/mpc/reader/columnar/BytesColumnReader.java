/*
 * Reads binary column entries. For both strings and binaries it takes the raw payload bytes as a
 * MessageBuffer obtained with readPayloadAsReference. Other types go to readOtherType, which here
 * skips them and yields null. getByteArray copies the payload into a new array; getMemoryReference
 * returns the buffer itself.
 */
package com.quavavio.partition.mpc.reader.columnar;

import java.io.IOException;

import org.msgpack.core.MessageUnpacker;
import org.msgpack.core.buffer.MessageBuffer;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;

public class BytesColumnReader
        extends AbstractColumnReader
{
    private final BytesHolder holder = new BytesHolder();

    public BytesColumnReader(MessageUnpacker unpacker)
    {
        super(unpacker);
    }

    @Override
    protected BytesHolder current()
    {
        return holder;
    }

    public byte[] getByteArray()
            throws IOException
    {
        // toByteArray copies the bytes. The holder's value is null for an entry that failed, so
        // callers check isNull first.
        return holder.getOrElseUpdate().toByteArray();
    }

    @Override
    public MessageBuffer getMemoryReference()
            throws IOException
    {
        // Returns the buffer without copying it.
        return holder.getOrElseUpdate();
    }

    @Override
    public Value getValue()
            throws IOException
    {
        if (isNull()) {
            return ValueFactory.newNil();
        }
        else {
            // The binary value is built from a copy, not from the buffer reference.
            return ValueFactory.newBinary(getByteArray());
        }
    }

    /**
     * Reads an entry that is neither a string nor a binary. Here any other type is skipped and
     * reads as null.
     */
    protected MessageBuffer readOtherType(ValueType type)
            throws IOException
    {
        // This method is protected so that a subclass can return a buffer for other types; update
        // treats any non-null return as a valid entry.
        unpacker.skipValue();
        return null;
    }

    private class BytesHolder
            extends ColumnValueHolder
    {
        private MessageBuffer value;

        protected boolean update()
                throws IOException
        {
            if (!isRead) {
                ValueType type = unpacker.getNextFormat().getValueType();
                switch (type) {
                    case STRING:
                    case BINARY:
                        // The STRING and BINARY cases share this path: the header gives the
                        // payload length, and the payload is then read as a reference.
                        int length = unpacker.unpackBinaryHeader();
                        value = unpacker.readPayloadAsReference(length);
                        break;
                    default:
                        value = readOtherType(type);
                        // Validity depends only on whether readOtherType produced a buffer.
                        isValid = value != null;
                        break;
                }
                isRead = true;
            }
            return isValid;
        }

        public MessageBuffer getOrElseUpdate()
                throws IOException
        {
            update();
            return value;
        }
    }
}
