/*
 * Reads float column entries. Floats are taken directly; integers are converted, with ones beyond
 * the long range going through BigInteger; and strings are parsed with Double.parseDouble. Other
 * types are skipped and read as null. Each entry is decoded once into the holder until advance
 * resets it.
 */
package com.quavavio.partition.mpc.reader.columnar;

import java.io.IOException;

import org.msgpack.core.MessageIntegerOverflowException;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;

public class DoubleColumnReader
        extends AbstractColumnReader
{
    private final DoubleHolder holder = new DoubleHolder();

    public DoubleColumnReader(MessageUnpacker unpacker)
    {
        super(unpacker);
    }

    @Override
    protected DoubleHolder current()
    {
        return holder;
    }

    public long getLong()
            throws IOException
    {
        // Casting truncates toward zero, so 2.9 gives 2, -2.9 gives -2 and NaN gives 0.
        return (long) holder.getOrElseUpdate();
    }

    public double getDouble()
            throws IOException
    {
        return holder.getOrElseUpdate();
    }

    public Value getValue()
            throws IOException
    {
        if (isNull()) {
            return ValueFactory.newNil();
        }
        else {
            return ValueFactory.newFloat(getDouble());
        }
    }

    private class DoubleHolder
            extends ColumnValueHolder
    {
        private double value;

        protected boolean update()
                throws IOException
        {
            if (!isRead) {
                ValueType type = unpacker.getNextFormat().getValueType();
                switch (type) {
                    case FLOAT:
                        value = unpacker.unpackDouble();
                        break;
                    case INTEGER:
                        try {
                            // The long is widened to double; magnitudes above 2^53 may round.
                            value = unpacker.unpackLong();
                        }
                        catch (MessageIntegerOverflowException e) {
                            // An unsigned 64-bit value above Long.MAX_VALUE, such as 2^64-1,
                            // becomes about 1.8446744073709552E19.
                            value = e.getBigInteger().doubleValue();
                        }
                        break;
                    case STRING:
                        try {
                            // Accepts forms such as "1e3", "NaN" and "Infinity", and ignores
                            // surrounding whitespace.
                            value = Double.parseDouble(unpacker.unpackString());
                        }
                        catch (NumberFormatException e) {
                            // unpackString already consumed the value, so no skip is needed here.
                            isValid = false;
                        }
                        break;
                    default:
                        isValid = false;
                        // Skipping keeps the stream aligned with the next entry.
                        unpacker.skipValue();
                        break;
                }
                isRead = true;
            }
            return isValid;
        }

        public double getOrElseUpdate()
                throws IOException
        {
            update();
            return value;
        }
    }
}
