/*
 * Reads array entries. The holder consumes only the array header, which gives the element count.
 * The elements themselves are then read from the same unpacker by one child reader built for the
 * element type. getList builds a Java list once per entry through readItem, while getValue builds
 * a msgpack array from the child's getValue. An entry that is not an array is skipped and reads as
 * null.
 */
package com.quavavio.partition.mpc.reader.columnar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;

public class ArrayColumnReader
        extends AbstractColumnReader
{
    private final ArrayHolder holder;

    public ArrayColumnReader(MessageUnpacker unpacker, ColumnValueType elementType)
    {
        super(unpacker);
        // The child element reader is created inside the holder and shares this reader's unpacker,
        // so both read from one stream position.
        holder = new ArrayHolder(elementType);
    }

    @Override
    protected ArrayHolder current()
    {
        return holder;
    }

    @Override
    public List<?> getList()
            throws IOException
    {
        return holder.getOrElseUpdate();
    }

    @Override
    public int elementSize()
            throws IOException
    {
        return holder.getOrElseUpdateHeader();
    }

    @Override
    public Value getValue()
            throws IOException
    {
        if (isNull()) {
            return ValueFactory.newNil();
        }
        else {
            List<Value> value = new ArrayList<>();
            // elementSize() is re-evaluated each pass but returns the cached header count, because
            // update runs only once per entry.
            for (int i = 0; i < elementSize(); ++i) {
                value.add(current().elementReader.getValue());
                // The child already decoded the element, so advance only resets its holder without
                // skipping, and the next pass decodes the next element.
                current().elementReader.advance();
            }

            return ValueFactory.newArray(Collections.unmodifiableList(value));
        }
    }

    @Override
    public List<ColumnReader> getChildren()
    {
        return Collections.singletonList(holder.elementReader);
    }

    private class ArrayHolder
            extends ColumnValueHolder
    {
        private final ColumnValueType elementType;
        private final ColumnReader elementReader;
        /**
         * Lazily built list for the current entry; null until getList runs, and cleared on reset
         * and on each new decode.
         */
        private List<Object> value;
        private int elementSize;

        public ArrayHolder(ColumnValueType elementType)
        {
            this.elementType = elementType;
            this.elementReader = MPCColumnReader.createColumnReader(unpacker, this.elementType, false);
        }

        protected boolean update()
                throws IOException
        {
            if (!isRead) {
                value = null;
                if (unpacker.getNextFormat().getValueType() == ValueType.ARRAY) {
                    // Only the header is consumed; the elementSize elements stay in the stream for
                    // elementReader.
                    elementSize = unpacker.unpackArrayHeader();
                }
                else {
                    isValid = false;
                    // The whole non-array value is skipped, so the stream stays aligned for the
                    // next entry.
                    unpacker.skipValue();
                }

                isRead = true;
            }
            return isValid;
        }

        public void reset()
        {
            super.reset();
            value = null;
        }

        public List<?> getOrElseUpdate()
                throws IOException
        {
            update();
            // Built at most once per entry. Example: with an INTEGER element type, the entry [1,
            // nil, 3] has a header of 3 and gives [1, null, 3], because the nil element fails in
            // the long reader and readItem returns null for it.
            if (isValid && value == null) {
                value = new ArrayList<>(elementSize);
                for (int i = 0; i < elementSize; ++i) {
                    value.add(readItem(elementReader, elementType));
                }
            }
            return value;
        }

        public int getOrElseUpdateHeader()
                throws IOException
        {
            // Consumes only the header, leaving the elements for the caller to read through the
            // child.
            update();
            return elementSize;
        }
    }
}
