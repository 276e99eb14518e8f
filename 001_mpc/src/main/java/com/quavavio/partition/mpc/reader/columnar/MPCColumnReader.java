/*
 * Maps a column type to the reader class that handles it. ARRAY and MAP readers receive their
 * parameter types, and their holders create child readers through this same factory. As a result,
 * a nested type such as an array of maps becomes a tree of readers that all share one unpacker.
 * When nullable is set, the result is wrapped in a NullColumnReader.
 */
package com.quavavio.partition.mpc.reader.columnar;

import java.util.List;

import org.msgpack.core.MessageUnpacker;
import org.msgpack.core.Preconditions;
import org.msgpack.value.ValueType;

public class MPCColumnReader
{
    /**
     * Protected, so the class itself is not instantiated here; only the static methods are used.
     */
    protected MPCColumnReader() {}

    public static ColumnReader createColumnReader(MessageUnpacker unpacker, ValueType type, boolean nullable)
    {
        // Wraps the plain ValueType in a ColumnValueType and delegates to the other overload.
        return createColumnReader(unpacker, new ColumnValueType(type), nullable);
    }

    public static ColumnReader createColumnReader(MessageUnpacker unpacker, ColumnValueType columnType, boolean nullable)
    {
        List<ColumnValueType> subTypes = columnType.getParameterTypes();
        ColumnReader reader;
        switch (columnType.getValueType()) {
            case BOOLEAN:
                reader = new BooleanColumnReader(unpacker);
                break;
            case INTEGER:
                reader = new LongColumnReader(unpacker);
                break;
            case FLOAT:
                reader = new DoubleColumnReader(unpacker);
                break;
            case STRING:
                reader = new StringColumnReader(unpacker);
                break;
            case BINARY:
                reader = new BytesColumnReader(unpacker);
                break;
            case ARRAY:
                // An array takes exactly one element type; any other count makes checkArgument
                // throw IllegalArgumentException.
                Preconditions.checkArgument(subTypes.size() == 1, "ArrayType must specify one parameterType");
                reader = new ArrayColumnReader(unpacker, subTypes.get(0));
                break;
            case MAP:
                // Parameter 0 is the key type and parameter 1 is the value type.
                Preconditions.checkArgument(subTypes.size() == 2, "MapType must specify two parameterTypes");
                reader = new MapColumnReader(unpacker, subTypes.get(0), subTypes.get(1));
                break;
            default:
                // Types with no reader here, such as NIL and EXTENSION, end up in this branch.
                throw new IllegalStateException(String.format("Cannot create a column reader for %s type", columnType.getValueType()));
        }

        if (nullable) {
            // Only the top-level reader is wrapped; the array and map holders create their
            // children with nullable set to false.
            reader = new NullColumnReader(reader);
        }

        return reader;
    }
}
