/*
 * Base for MPC file readers. The constructor reads the header and column table once over the whole
 * input, then prepares kvs, a flat array of alternating column names and values that subclasses
 * fill in next and turn into a row map. Static factories choose the eager reader, which opens
 * every column up front, or the lazy one, which can also limit reading to named columns. close
 * releases the input.
 */
package com.quavavio.partition.mpc.reader;

import com.quavavio.partition.mpc.MPCFile;
import com.quavavio.partition.mpc.reader.input.InputFile;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.msgpack.core.MessagePackException;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

public abstract class MPCFileReader
        implements AutoCloseable
{
    protected final InputFile input;
    protected final MPCFile.Header header;
    protected final ArrayList<MPCFile.ColumnInfo> columns;

    /**
     * Even slots hold column names and odd slots hold the current row's values; subclasses may
     * replace it with a narrower array.
     */
    protected Value[] kvs;

    protected MPCFileReader(InputFile input)
            throws IOException, MessagePackException
    {
        this.input = input;
        // This channel covers the whole file and is closed once the header and column info are
        // parsed; later reads open their own channels.
        try (ReadableByteChannel channel = input.openChannel(0, input.size())) {
            MPCFile.HeaderAndColumnInfo headerAndColumnInfo = MPCFile.readHeaderAndColumnInfo(channel, input.size());
            this.header = headerAndColumnInfo.getHeader();
            this.columns = headerAndColumnInfo.getColumnList();
        }

        this.kvs = new Value[columns.size() * 2];
        IntStream.range(0, columns.size()).forEach(i -> {
            kvs[i * 2] = ValueFactory.newString(columns.get(i).getName());
        });
    }

    public static MPCFileReader getEagerMPCFileReader(InputFile input)
            throws MessagePackException, IOException
    {
        return new EagerMPCFileReader(input);
    }

    public static MPCFileReader getLazyMPCFileReader(InputFile input)
            throws MessagePackException, IOException
    {
        return new LazyMPCFileReader(input);
    }

    public static MPCFileReader getLazyMPCFileReader(InputFile input, List<String> columnNames)
            throws MessagePackException, IOException
    {
        return new LazyMPCFileReader(input, columnNames);
    }

    public long getFileSize()
    {
        return input.size();
    }

    public List<MPCFile.ColumnInfo> getColumns()
    {
        // Returns the internal list itself, so changes made by callers reach the reader.
        return this.columns;
    }

    /**
     * Opens raw bytes at any position and length, without the gzip and msgpack decoding that next
     * applies.
     */
    public ReadableByteChannel bypassInitAndOpenRawBlockReader(long position, long size)
            throws IOException, MessagePackException
    {
        return input.openChannel(position, size);
    }

    public abstract Value next()
            throws IOException, MessagePackException;

    public List<byte[]> getColumnNames()
    {
        // Column names as raw bytes, in file order, in a list that cannot be modified.
        return Collections.unmodifiableList(columns.stream().map(MPCFile.ColumnInfo::getName).collect(Collectors.toList()));
    }

    public abstract long getScannedCompressedSize();

    public abstract long getScannedUncompressedSize()
            throws IOException;

    @Override
    public void close()
            throws Exception
    {
        if (input != null) {
            input.close();
        }
    }
}
