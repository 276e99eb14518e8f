/*
 * Holds the decode state of the current entry for every reader. isRead means the entry has been
 * consumed from the stream; isValid means it decoded into the wanted type. reset clears both for
 * the next entry. Subclasses implement update so that it decodes at most once per entry. readItem
 * is the helper container holders use to pull one element through a child reader.
 */
package com.quavavio.partition.mpc.reader.columnar;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.msgpack.value.ValueType;

public abstract class ColumnValueHolder
{
    protected boolean isRead = false;
    protected boolean isValid = true;
    /**
     * Created on the first report and kept for the holder's lifetime; reset does not clear it.
     */
    protected TypeConversionException conversionError = null;

    /**
     * Returns null when the child reports null; otherwise it uses the getter matching the type,
     * and for STRING it decodes the bytes as UTF-8. Other types, such as EXTENSION, throw before
     * any advance.
     */
    protected static Object readItem(ColumnReader reader, ColumnValueType type)
            throws IOException
    {
        Object item = null;
        if (!reader.isNull()) {
            switch (type.getValueType()) {
                case INTEGER:
                    item = reader.getLong();
                    break;
                case FLOAT:
                    item = reader.getDouble();
                    break;
                case STRING:
                    item = new String(reader.getByteArray(), StandardCharsets.UTF_8);
                    break;
                case BOOLEAN:
                    item = reader.getBoolean();
                    break;
                case BINARY:
                    item = reader.getByteArray();
                    break;
                case ARRAY:
                    item = reader.getList();
                    break;
                case MAP:
                    item = reader.getMap();
                    break;
                default:
                    throw new UnsupportedOperationException(type.getValueType().name());
            }
        }
        // The child is advanced even for a null item: isNull already consumed the value, so
        // advance just resets the child for the next element.
        reader.advance();
        return item;
    }

    public boolean isEmpty()
    {
        // True until the current entry has been decoded.
        return !isRead;
    }

    public boolean isRead()
    {
        return isRead;
    }

    public boolean isValid()
    {
        return isValid;
    }

    protected abstract boolean update()
            throws IOException;

    private TypeConversionException getErrorReporter(ValueType expected)
    {
        // One exception collects every report, keeping the expected type of the first call.
        // Example: reportOverflow(INTEGER) followed by reportConversionError(FLOAT, STRING) both
        // report to the exception created for INTEGER.
        if (conversionError == null) {
            conversionError = new TypeConversionException(expected);
        }
        return conversionError;
    }

    protected void reportConversionError(ValueType expected, ValueType actual)
    {
        getErrorReporter(expected).reportInvalidType(actual);
        this.isValid = false;
    }

    protected void reportOverflow(ValueType type)
    {
        getErrorReporter(type).reportOverflow();
        this.isValid = false;
    }

    public void reset()
    {
        isRead = false;
        // Validity defaults to true; update only sets it false when a conversion fails.
        isValid = true;
    }

    public void close()
    {
    }
}
