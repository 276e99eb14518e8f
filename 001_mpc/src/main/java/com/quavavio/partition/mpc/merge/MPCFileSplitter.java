package com.quavavio.partition.mpc.merge;

import java.nio.charset.StandardCharsets;

import org.msgpack.value.ImmutableBinaryValue;
import org.msgpack.value.ValueFactory;

public final class MPCFileSplitter
{
    /**
     * The name of the time column, as a binary value.
     */
    public static final ImmutableBinaryValue TIME_COLUMN = ValueFactory.newBinary("time".getBytes(StandardCharsets.UTF_8));

    private MPCFileSplitter() {}

    /**
     * The row positions of one split, in increasing order, walked from the start after reset().
     */
    public static class SplitPositions
    {
        private final long[] positions;
        private int cursor;

        public SplitPositions(long... positions)
        {
            this.positions = positions;
        }

        public void reset()
        {
            cursor = 0;
        }

        public int size()
        {
            return positions.length;
        }

        public boolean hasNext()
        {
            return cursor < positions.length;
        }

        public long next()
        {
            return positions[cursor++];
        }
    }
}
