/*
 * Reads one column of values from a msgpack stream, one entry at a time. Each subclass keeps the
 * state of its current entry in a ColumnValueHolder returned by current(). advance() moves to the
 * next entry: the first call only resets the holder, and each later call first skips the current
 * entry from the stream if nobody decoded it. isNull() decodes the entry through the holder's
 * update() and treats a value that could not be decoded as null. Typed getters that a subclass
 * does not override throw a TypeConversionException; elementSize is 0 and there are no children
 * unless a container reader overrides them.
 */
package com.quavavio.partition.mpc.reader.columnar;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.msgpack.core.MessageUnpacker;
import org.msgpack.core.buffer.MessageBuffer;
import org.msgpack.value.Value;
import org.msgpack.value.ValueType;

public abstract class AbstractColumnReader
        implements ColumnReader
{
    protected final MessageUnpacker unpacker;
    /**
     * Stays false until the first advance, which only positions the reader on the first entry and
     * so has nothing to skip.
     */
    private boolean isAccessed = false;

    public AbstractColumnReader(MessageUnpacker unpacker)
    {
        this.unpacker = unpacker;
    }

    public static TypeConversionException typeError(ValueType to)
    {
        return new TypeConversionException(to);
    }

    protected abstract ColumnValueHolder current();

    /**
     * All stream access in this class goes through this method, so a subclass can override it to
     * supply the unpacker later than construction.
     */
    protected MessageUnpacker getUnpacker()
            throws IOException
    {
        return unpacker;
    }

    public boolean hasNext()
            throws IOException
    {
        return getUnpacker().hasNext();
    }

    public void advance()
            throws IOException
    {
        if (!isAccessed) {
            // do not skip when the first entry is accessed (= initialization process)
            isAccessed = true;
        }
        else {
            // If the holder already decoded the entry, the unpacker is already past it, and
            // skipping again would silently drop the following entry.
            if (!current().isRead()) {
                getUnpacker().skipValue();
            }
        }
        // Clears isRead and isValid so that the next access decodes the new entry.
        current().reset();
    }

    public void skip()
            throws IOException
    {
        // Unlike advance, this skips without checking isRead, then resets the holder.
        getUnpacker().skipValue();
        current().reset();
    }

    @Override
    public boolean isNull()
            throws IOException
    {
        // update() decodes the entry only once per entry; any entry that failed to convert, such
        // as a string in a boolean column, also counts as null.
        return !current().update();
    }

    @Override
    public void close()
            throws IOException
    {
        // Closes the unpacker before the holder.
        getUnpacker().close();
        current().close();
    }

    public long getLong()
            throws IOException
    {
        throw typeError(ValueType.INTEGER);
    }

    @Override
    public double getDouble()
            throws IOException
    {
        throw typeError(ValueType.FLOAT);
    }

    public boolean getBoolean()
            throws IOException
    {
        throw typeError(ValueType.BOOLEAN);
    }

    public byte[] getByteArray()
            throws IOException
    {
        throw typeError(ValueType.BINARY);
    }

    public List<?> getList()
            throws IOException
    {
        throw typeError(ValueType.ARRAY);
    }

    public Map<?, ?> getMap()
            throws IOException
    {
        throw typeError(ValueType.MAP);
    }

    public Value getValue()
            throws IOException
    {
        throw typeError(ValueType.EXTENSION);
    }

    @Override
    public MessageBuffer getMemoryReference()
            throws IOException
    {
        throw typeError(ValueType.BINARY);
    }

    @Override
    public int elementSize()
            throws IOException
    {
        return 0;
    }

    @Override
    public List<ColumnReader> getChildren()
    {
        return Collections.emptyList();
    }

    @Override
    public long getTotalReadBytes()
            throws IOException
    {
        // Bytes consumed from the stream so far, including skipped entries.
        return getUnpacker().getTotalReadBytes();
    }
}
