package com.quavavio.partition.mpc.writer.sparse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.MapValue;

/**
 * Holds the records written to a file until the file is assembled: each record is appended to its
 * file as a MessagePack map.
 */
public class SparseTableBuilder
        implements Closeable
{
    private final File file;
    private final MessagePacker packer;

    public SparseTableBuilder(File file)
            throws IOException
    {
        this.file = file;
        this.packer = MessagePack.newDefaultPacker(new BufferedOutputStream(new FileOutputStream(file)));
    }

    public void add(MapValue record)
            throws IOException
    {
        packer.packValue(record);
    }

    /**
     * Reads the records back; call it after close().
     */
    public MessageUnpacker openRecords()
            throws IOException
    {
        return MessagePack.newDefaultUnpacker(new BufferedInputStream(new FileInputStream(file)));
    }

    @Override
    public void close()
            throws IOException
    {
        packer.close();
    }
}
