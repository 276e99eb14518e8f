package com.quavavio.partition.mpc.reader.input;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * The bytes of an MPC file.
 */
public interface InputFile
        extends AutoCloseable
{
    /**
     * A channel over size bytes from position.
     */
    ReadableByteChannel openChannel(long position, long size)
            throws IOException;

    long size();

    @Override
    void close()
            throws IOException;
}
