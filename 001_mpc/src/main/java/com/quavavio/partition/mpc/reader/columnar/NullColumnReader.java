/*
 * Forwards each ColumnReader call unchanged to the reader it was built with and keeps no state of
 * its own: the cursor, the null test, the value getters, the children, the byte count and closing
 * all live in the wrapped reader.
 */
package com.quavavio.partition.mpc.reader.columnar;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.msgpack.core.buffer.MessageBuffer;
import org.msgpack.value.Value;

/**
 * Wraps the reader of a nullable column and passes every call on to it.
 */
public class NullColumnReader
        implements ColumnReader
{
    /**
     * The wrapped reader; every result and every exception below comes from it.
     */
    private final ColumnReader reader;

    public NullColumnReader(ColumnReader reader)
    {
        this.reader = reader;
    }

    /**
     * The wrapper adds no check of its own, so the wrapped reader's rules on when hasNext, advance
     * and the getters may be called hold unchanged.
     */
    @Override
    public boolean hasNext()
            throws IOException
    {
        return reader.hasNext();
    }

    @Override
    public void advance()
            throws IOException
    {
        reader.advance();
    }

    @Override
    public void skip()
            throws IOException
    {
        reader.skip();
    }

    @Override
    public boolean isNull()
            throws IOException
    {
        return reader.isNull();
    }

    @Override
    public long getLong()
            throws IOException
    {
        return reader.getLong();
    }

    @Override
    public double getDouble()
            throws IOException
    {
        return reader.getDouble();
    }

    @Override
    public boolean getBoolean()
            throws IOException
    {
        return reader.getBoolean();
    }

    @Override
    public byte[] getByteArray()
            throws IOException
    {
        return reader.getByteArray();
    }

    @Override
    public List<?> getList()
            throws IOException
    {
        return reader.getList();
    }

    @Override
    public Map<?, ?> getMap()
            throws IOException
    {
        return reader.getMap();
    }

    /**
     * Returns the wrapped reader's value as is; no nil value is built here.
     */
    @Override
    public Value getValue()
            throws IOException
    {
        return reader.getValue();
    }

    @Override
    public MessageBuffer getMemoryReference()
            throws IOException
    {
        return reader.getMemoryReference();
    }

    @Override
    public int elementSize()
            throws IOException
    {
        return reader.elementSize();
    }

    @Override
    public List<ColumnReader> getChildren()
    {
        return reader.getChildren();
    }

    @Override
    public long getTotalReadBytes()
            throws IOException
    {
        return reader.getTotalReadBytes();
    }

    /**
     * Closing the wrapper closes the wrapped reader, so whoever closes the wrapper must not rely
     * on the inner reader afterwards.
     */
    @Override
    public void close()
            throws IOException
    {
        reader.close();
    }
}
