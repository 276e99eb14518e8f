/*
 * Reads an MPC file row by row, with a gzip msgpack unpacker for every column opened in the
 * constructor. next pulls one value from each column into the odd slots of the shared kvs array,
 * whose even slots hold column names, and wraps the pairs as a map. Iteration stops as soon as any
 * column runs out. The size getters report the total compressed size of all columns and the
 * decompressed bytes consumed so far.
 */
package com.quavavio.partition.mpc.reader;

import com.quavavio.partition.mpc.MPCFile;
import com.quavavio.partition.mpc.reader.input.InputFile;

import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePackException;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

class EagerMPCFileReader
        extends MPCFileReader
{
    private final List<MessageUnpacker> columnUnpackers;

    /**
     * Sum of every column's stored size, fixed at construction no matter how much is later read.
     */
    private final long scannedCompressedSize;

    public EagerMPCFileReader(InputFile input)
            throws MessagePackException, IOException
    {
        super(input);
        long compressedColumnsSize = 0;

        // Open an unpacker for every column up front
        List<MessageUnpacker> tmp = new ArrayList<>();
        // Holds the most recently opened channel so that a failure while building its gzip stream,
        // before an unpacker wraps it, can still close it.
        ReadableByteChannel channel = null;
        try {
            for (MPCFile.ColumnInfo column : columns) {
                compressedColumnsSize += column.getSize();
                channel = input.openChannel(column.getOffset(), column.getSize());
                tmp.add(MessagePack.newDefaultUnpacker(
                        new GZIPInputStream(
                                Channels.newInputStream(channel))));
            }
        }
        catch (IOException | RuntimeException e) {
            // A column that fails to open releases the channels opened so far and the input.
            if (channel != null) {
                channel.close();
            }
            for (MessageUnpacker unpacker : tmp) {
                unpacker.close();
            }
            input.close();
            throw e;
        }
        this.scannedCompressedSize = compressedColumnsSize;
        columnUnpackers = Collections.unmodifiableList(tmp);
    }

    @Override
    public Value next()
            throws IOException, MessagePackException
    {
        for (int i = 0; i < columns.size(); ++i) {
            MessageUnpacker unpacker = columnUnpackers.get(i);
            if (unpacker.hasNext()) {
                kvs[i * 2 + 1] = unpacker.unpackValue();
            }
            else {
                // Returning null here leaves values already taken from earlier columns in this
                // pass unused.
                return null;
            }
        }
        // A file with no columns yields null on the first call.
        return kvs.length == 0 ? null : ValueFactory.newMap(kvs);
    }

    @Override
    public void close()
            throws Exception
    {
        // Every unpacker gets a close attempt even if one fails; the last IOException seen is
        // thrown after the loop, ahead of super.close.
        IOException ioe = null;
        for (MessageUnpacker unpacker : columnUnpackers) {
            try {
                unpacker.close();
            }
            catch (IOException e) {
                ioe = e;
            }
        }
        if (ioe != null) {
            throw ioe;
        }
        super.close();
    }

    @Override
    public long getScannedCompressedSize()
    {
        return scannedCompressedSize;
    }

    @Override
    public long getScannedUncompressedSize()
    {
        // Decompressed msgpack bytes consumed so far, summed across all columns.
        return columnUnpackers.stream().mapToLong(MessageUnpacker::getTotalReadBytes).sum();
    }
}
