package com.quavavio.partition.mpc.reader.input;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * An MPC file on the local disk. Each channel opens the file on its own, so that several can be
 * read at once.
 */
public class LocalInputFile
        implements InputFile
{
    private final File file;

    public LocalInputFile(File file)
    {
        this.file = file;
    }

    @Override
    public ReadableByteChannel openChannel(long position, long size)
            throws IOException
    {
        FileChannel channel = FileChannel.open(file.toPath()).position(position);
        return Channels.newChannel(ByteStreams.limit(Channels.newInputStream(channel), size));
    }

    @Override
    public long size()
    {
        return file.length();
    }

    @Override
    public void close()
    {
    }
}
