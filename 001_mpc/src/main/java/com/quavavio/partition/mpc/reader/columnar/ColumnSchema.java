/*
 * Pairs a column name, held as raw bytes, with its msgpack value type, and compares two schemas by
 * the contents of the name rather than by array identity.
 */
package com.quavavio.partition.mpc.reader.columnar;

import java.util.Arrays;

import org.msgpack.value.ValueType;

public class ColumnSchema
{
    private final byte[] name;
    private final ValueType valueType;

    public ColumnSchema(byte[] name, ValueType valueType)
    {
        this.name = name;
        this.valueType = valueType;
    }

    public byte[] getName()
    {
        return name;
    }

    public ValueType getValueType()
    {
        return valueType;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ColumnSchema schema = (ColumnSchema) o;

        // Arrays.equals compares contents, so two schemas built from separate arrays holding the
        // same bytes are equal.
        if (!Arrays.equals(name, schema.name)) {
            return false;
        }
        return valueType == schema.valueType;
    }

    @Override
    public int hashCode()
    {
        // Arrays.hashCode keeps hashing consistent with equals; a null name or type contributes 0.
        int result = name != null ? Arrays.hashCode(name) : 0;
        result = 31 * result + (valueType != null ? valueType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        // The name bytes are decoded with the platform default charset.
        return String.format("ColumnSchema(name:%s, valueType:%s)", new String(name), valueType);
    }
}
