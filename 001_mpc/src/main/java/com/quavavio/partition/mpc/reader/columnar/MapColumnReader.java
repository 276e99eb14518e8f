/*
 * Reads map entries. The holder consumes only the map header, which gives the pair count. Keys and
 * values are then read alternately from the same unpacker by two child readers, one for each
 * parameter type. getMap builds a HashMap once per entry and drops pairs whose key reads null,
 * while getValue builds a msgpack map from the children's getValue. An entry that is not a map is
 * skipped and reads as null.
 */
package com.quavavio.partition.mpc.reader.columnar;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;
import org.msgpack.value.ValueType;

public class MapColumnReader
        extends AbstractColumnReader
{
    private final MapHolder holder;

    public MapColumnReader(MessageUnpacker unpacker, ColumnValueType keyType, ColumnValueType valueType)
    {
        super(unpacker);
        this.holder = new MapHolder(keyType, valueType);
    }

    @Override
    protected MapHolder current()
    {
        return holder;
    }

    public Map<?, ?> getMap()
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
            // Because this is a HashMap, a duplicate key keeps the last value: {"a":1,"a":2} gives
            // a→2.
            Map<Value, Value> value = new HashMap<>();
            // elementSize() returns the header count cached for this entry.
            for (int i = 0; i < elementSize(); ++i) {
                // Java evaluates arguments left to right, so the key is decoded before its value,
                // which matches their order in the stream.
                value.put(current().keyReader.getValue(), current().valueReader.getValue());
                // Both children already decoded their values, so advance only resets them without
                // skipping.
                current().keyReader.advance();
                current().valueReader.advance();
            }

            return ValueFactory.newMap(Collections.unmodifiableMap(value));
        }
    }

    @Override
    public List<ColumnReader> getChildren()
    {
        // Returns the key reader first, then the value reader.
        return Collections.unmodifiableList(Arrays.asList(holder.keyReader, holder.valueReader));
    }

    private class MapHolder
            extends ColumnValueHolder
    {
        private final ColumnValueType keyType;
        private final ColumnValueType valueType;
        private final ColumnReader keyReader;
        private final ColumnReader valueReader;

        /**
         * Lazily built map for the current entry; reset clears it so the next entry rebuilds it.
         */
        private Map<Object, Object> mapValue;
        private int elementSize;

        public MapHolder(ColumnValueType keyType, ColumnValueType valueType)
        {
            this.keyType = keyType;
            this.valueType = valueType;
            // Both children share this reader's unpacker and are created as not nullable.
            this.keyReader = MPCColumnReader.createColumnReader(unpacker, this.keyType, false);
            this.valueReader = MPCColumnReader.createColumnReader(unpacker, this.valueType, false);
        }

        protected boolean update()
                throws IOException
        {
            if (!isRead) {
                if (unpacker.getNextFormat().getValueType() == ValueType.MAP) {
                    // Only the header is consumed; the elementSize key/value pairs stay in the
                    // stream for the children.
                    elementSize = unpacker.unpackMapHeader();
                }
                else {
                    isValid = false;
                    // The whole non-map value is skipped so the stream stays aligned.
                    unpacker.skipValue();
                }
                isRead = true;
            }
            return isValid;
        }

        public void reset()
        {
            super.reset();
            mapValue = null;
        }

        public Map<?, ?> getOrElseUpdate()
                throws IOException
        {
            update();
            // Built at most once per entry, and only for a valid entry.
            if (isValid && mapValue == null) {
                mapValue = new HashMap<>(elementSize);
                for (int i = 0; i < elementSize; ++i) {
                    // Each readItem call decodes one value and advances its child, so key and
                    // value alternate exactly as they appear in the stream.
                    Object key = readItem(keyReader, keyType);
                    Object value = readItem(valueReader, valueType);
                    // The value was still consumed, so dropping the pair keeps the stream aligned.
                    // Example: with an INTEGER key type, {1:"x", "k":"y"} gives {1:"x"}, because
                    // "k" fails to parse and reads as null.
                    if (key != null) {
                        mapValue.put(key, value);
                    }
                }
            }
            return mapValue;
        }

        public int getOrElseUpdateHeader()
                throws IOException
        {
            // Consumes only the header, leaving the pairs for the caller to read through the
            // children.
            update();
            return elementSize;
        }
    }
}
