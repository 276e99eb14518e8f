package com.quavavio.partition.mpc.merge;

import com.quavavio.partition.mpc.BlockBuilder;

import org.msgpack.value.Value;

/**
 * The block builder of a block that is already written to its file: there is nothing to add or
 * complete.
 */
public class NopBlockBuilder
        implements BlockBuilder
{
    @Override
    public void add(Value value)
    {
        throw new UnsupportedOperationException("the block is already written");
    }

    @Override
    public void close()
    {
    }
}
