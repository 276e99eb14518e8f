/*
 * Reads an MPC file row by row like the eager reader, but gives each column a ColumnOpener instead
 * of opening its stream in the constructor, so the gzip msgpack stream is created when the column
 * reader calls open(). An optional list of column names narrows the read to the matching columns
 * and rebuilds the name/value array so rows hold only those columns. next advances each selected
 * column once and stops at the first one with no value.
 */
package com.quavavio.partition.mpc.reader;

import com.quavavio.partition.mpc.MPCFile;
import com.quavavio.partition.mpc.reader.columnar.LazyValueColumnReader;
import com.quavavio.partition.mpc.reader.input.InputFile;

import java.io.IOException;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.GZIPInputStream;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

class LazyMPCFileReader
        extends MPCFileReader
{
    private List<LazyValueColumnReader> columnReader;

    private final long scannedCompressedSize;

    public LazyMPCFileReader(InputFile input)
            throws IOException
    {
        this(input, null);
    }

    public LazyMPCFileReader(InputFile input, List<String> columnNames)
            throws IOException
    {
        super(input);

        long compressedColumnsSize = 0;
        List<LazyValueColumnReader> tmp = new ArrayList<>();
        // A null or empty name list selects every column and keeps the kvs layout built by the
        // base class.
        if (columnNames == null || columnNames.isEmpty()) {
            for (MPCFile.ColumnInfo column : columns) {
                compressedColumnsSize += column.getSize();
                tmp.add(new LazyValueColumnReader(new ColumnOpener(column)));
            }
        }
        else {
            List<String> filteredColumnNames = new ArrayList<>();
            // Names are compared after decoding the column's bytes with the platform default
            // charset. Kept columns follow file order, not the order of columnNames, and names
            // that match no column are ignored.
            List<MPCFile.ColumnInfo> targetColumns = columns.stream().filter(columnInfo -> columnNames.contains(new String(columnInfo.getName()))).collect(Collectors.toList());
            for (MPCFile.ColumnInfo column : targetColumns) {
                compressedColumnsSize += column.getSize();
                filteredColumnNames.add(new String(column.getName()));
                tmp.add(new LazyValueColumnReader(new ColumnOpener(column)));
            }
            // kvs is rebuilt to the selected width so slots i*2 and i*2+1 line up with
            // columnReader entry i; with no match it is empty and next returns null.
            this.kvs = new Value[filteredColumnNames.size() * 2];
            IntStream.range(0, filteredColumnNames.size()).forEach(i -> {
                kvs[i * 2] = ValueFactory.newString(filteredColumnNames.get(i));
            });
        }
        // Counts the full stored size of every selected column, including columns that are never
        // opened.
        this.scannedCompressedSize = compressedColumnsSize;
        columnReader = Collections.unmodifiableList(tmp);
    }

    @Override
    public Value next()
            throws IOException
    {
        for (int i = 0; i < columnReader.size(); ++i) {
            LazyValueColumnReader column = columnReader.get(i);
            column.advance();
            if (column.hasNext()) {
                kvs[i * 2 + 1] = column.getValue();
            }
            else {
                return null;
            }
        }
        return kvs.length == 0 ? null : ValueFactory.newMap(kvs);
    }

    @Override
    public void close()
            throws Exception
    {
        // Closes the column readers first, then the input through the base class.
        for (LazyValueColumnReader column : columnReader) {
            column.close();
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
            throws IOException
    {
        long totalReadSize = 0;
        for (LazyValueColumnReader column : columnReader) {
            totalReadSize += column.getTotalReadBytes();
        }
        return totalReadSize;
    }

    /**
     * Opens one column on demand: it marks the ColumnInfo as opened, then gunzips the byte range
     * at the column's offset and size from the shared input.
     */
    private class ColumnOpener
            implements LazyValueColumnReader.LazyOpener
    {
        private MPCFile.ColumnInfo column;

        public ColumnOpener(MPCFile.ColumnInfo column)
        {
            this.column = column;
        }

        @Override
        public MessageUnpacker open()
                throws IOException
        {
            column.setOpened();
            return MessagePack.newDefaultUnpacker(
                    new GZIPInputStream(
                            Channels.newInputStream(input.openChannel(column.getOffset(), column.getSize()))));
        }
    }
}
