package com.quavavio.partition.mpc;

import java.io.Closeable;
import java.io.IOException;

import org.msgpack.value.Value;

/**
 * Builds a column block, one value per record. Closing it completes the block's file.
 */
public interface BlockBuilder
        extends Closeable
{
    void add(Value value)
            throws IOException;
}
