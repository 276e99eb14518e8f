package com.quavavio.partition.mpc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.msgpack.value.Value;

/**
 * The columns of a file being written, in the order they were first named. A column's name is its
 * bytes, so a string and a binary name with the same bytes are one column.
 */
public class ColumnSet
{
    private final Map<ByteBuffer, Column> columns = new LinkedHashMap<>();

    public Column get(Value name)
    {
        byte[] bytes = name.asRawValue().asByteArray();
        return columns.computeIfAbsent(ByteBuffer.wrap(bytes), key -> new Column(bytes));
    }

    public int size()
    {
        return columns.size();
    }

    public List<Column> getColumns()
    {
        return new ArrayList<>(columns.values());
    }
}
