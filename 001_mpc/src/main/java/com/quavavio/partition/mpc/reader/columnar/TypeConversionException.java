package com.quavavio.partition.mpc.reader.columnar;

import org.msgpack.value.ValueType;

/**
 * A value that cannot be read as the expected type. The report methods record why.
 */
public class TypeConversionException
        extends RuntimeException
{
    private final ValueType expected;
    private String reason = "";

    public TypeConversionException(ValueType expected)
    {
        this.expected = expected;
    }

    public void reportInvalidType(ValueType actual)
    {
        reason = ": found " + actual;
    }

    public void reportOverflow()
    {
        reason = ": overflow";
    }

    @Override
    public String getMessage()
    {
        return "cannot read the value as " + expected + reason;
    }
}
