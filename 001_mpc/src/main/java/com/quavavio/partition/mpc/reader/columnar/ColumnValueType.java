package com.quavavio.partition.mpc.reader.columnar;

import java.util.Arrays;
import java.util.List;

import org.msgpack.value.ValueType;

/**
 * A value type with its parameter types: one element type for ARRAY, a key and a value type for
 * MAP, none for the others.
 */
public class ColumnValueType
{
    private final ValueType valueType;
    private final List<ColumnValueType> parameterTypes;

    public ColumnValueType(ValueType valueType, ColumnValueType... parameterTypes)
    {
        this.valueType = valueType;
        this.parameterTypes = Arrays.asList(parameterTypes);
    }

    public ValueType getValueType()
    {
        return valueType;
    }

    public List<ColumnValueType> getParameterTypes()
    {
        return parameterTypes;
    }
}
