/*
 * Makes uniquely named empty files in one folder and keeps no record of them, so deleting each is
 * up to the caller.
 */
package com.quavavio.partition.mpc.writer;

import java.io.File;
import java.io.IOException;

/**
 * Creates new files in one folder.
 */
public class TempFileAllocator
{
    private final File directory;

    public TempFileAllocator(File directory)
    {
        this.directory = directory;
    }

    public File allocate(String prefix, String suffix)
            throws IOException
    {
        return File.createTempFile(prefix, suffix, directory);
    }
}
