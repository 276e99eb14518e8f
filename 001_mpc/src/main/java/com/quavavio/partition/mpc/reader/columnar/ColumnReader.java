/*
 * A cursor over one column's entries in a msgpack stream. hasNext, advance and skip move through
 * entries; isNull decodes the current entry; and the typed getters return it in the form the
 * reader supports. Container readers expose their nested readers through getChildren and their
 * entry count through elementSize, and closing releases the stream.
 */
package com.quavavio.partition.mpc.reader.columnar;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.msgpack.core.buffer.MessageBuffer;
import org.msgpack.value.Value;

public interface ColumnReader
        extends Closeable
{
    boolean hasNext()
            throws IOException;

    void advance()
            throws IOException;

    void skip()
            throws IOException;

    boolean isNull()
            throws IOException;

    long getLong()
            throws IOException;

    double getDouble()
            throws IOException;

    boolean getBoolean()
            throws IOException;

    byte[] getByteArray()
            throws IOException;

    List<?> getList()
            throws IOException;

    Map<?, ?> getMap()
            throws IOException;

    Value getValue()
            throws IOException;

    MessageBuffer getMemoryReference()
            throws IOException;

    /**
     * Number of elements or pairs in the current array or map entry; AbstractColumnReader returns
     * 0 for scalar readers.
     */
    int elementSize()
            throws IOException;

    List<ColumnReader> getChildren();

    /**
     * Running count of bytes the underlying unpacker has consumed.
     */
    long getTotalReadBytes()
            throws IOException;
}
