/*
 * Limits reads from a shared seekable channel to a byte budget, so a block can be read as its own
 * stream while the shared channel stays usable afterwards.
 */
package com.quavavio.partition.mpc.merge;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;

/**
 * Reads at most size bytes from the channel's current position. Closing it leaves the channel open.
 */
public class KeepOpenByteChannel
        implements ReadableByteChannel
{
    private final SeekableByteChannel channel;
    private long remaining;
    private boolean open = true;

    public KeepOpenByteChannel(SeekableByteChannel channel, long size)
    {
        this.channel = channel;
        this.remaining = size;
    }

    @Override
    public int read(ByteBuffer dst)
            throws IOException
    {
        if (remaining <= 0) {
            return -1;
        }
        // Slicing lets the limit be capped without touching dst's own limit; with 100 bytes free
        // in dst and 30 remaining, the slice takes at most 30.
        ByteBuffer slice = dst.slice();
        slice.limit((int) Math.min(slice.limit(), remaining));
        int read = channel.read(slice);
        if (read > 0) {
            // The slice keeps its own position, so dst is advanced by hand.
            dst.position(dst.position() + read);
            remaining -= read;
        }
        return read;
    }

    @Override
    public boolean isOpen()
    {
        return open;
    }

    @Override
    public void close()
    {
        open = false;
    }
}
