package com.quavavio.partition.mpc;

import java.io.File;
import java.util.Comparator;

/**
 * A column of a file being written: its name bytes, and the block builder with the file it writes.
 */
public class Column
{
    private final byte[] name;
    private File file;
    private BlockBuilder builder;

    public Column(byte[] name)
    {
        this.name = name;
    }

    public byte[] getName()
    {
        return name;
    }

    public File getFile()
    {
        return file;
    }

    public BlockBuilder getBuilder()
    {
        return builder;
    }

    public void setBuilder(File file, BlockBuilder builder)
    {
        this.file = file;
        this.builder = builder;
    }

    public boolean builderIsSet()
    {
        return builder != null;
    }

    /**
     * Orders columns by the size of their block file, smallest first.
     */
    public static class FileSizeComparator
            implements Comparator<Column>
    {
        @Override
        public int compare(Column a, Column b)
        {
            return Long.compare(a.file.length(), b.file.length());
        }
    }
}
