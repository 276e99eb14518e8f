/*
 * Collects records in a temporary MessagePack file, then turns them into one GZIP block file per
 * column and joins those behind a header into a new MPC file. add registers each key in the column
 * set, whose first-seen order is the starting column order, and appends the record to the sparse
 * table. finish closes that table, replays every record into the block builders, closes them,
 * sorts the columns with the comparator and writes the header and the blocks. getFile is null
 * until finish has run, and close deletes the intermediate files but not the result.
 */
package com.quavavio.partition.mpc.writer;

import com.quavavio.partition.mpc.BlockBuilder;
import com.quavavio.partition.mpc.Column;
import com.quavavio.partition.mpc.ColumnSet;
import com.quavavio.partition.mpc.CompressionType;
import com.quavavio.partition.mpc.MPCFile;
import com.quavavio.partition.mpc.writer.sparse.SparseTableBuilder;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.MapValue;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

/**
 * Writes an MPC file. Records are held by the sparse table builder until finish() assembles the
 * file: the header, the column list, then the column blocks in the comparator's order.
 */
public class MPCFileWriter
        implements Closeable
{
    private final TempFileAllocator tempFileAllocator;
    private final Comparator<Column> columnComparator;
    /**
     * Every file made through allocateTempFile, which close deletes; the finished MPC file is not
     * among them.
     */
    private final List<File> tempFiles = new ArrayList<>();
    private final ColumnSet columnSet;
    private final SparseTableBuilder sparseTableBuilder;
    private long recordCount;
    private File file;

    /**
     * GZIP is the only compression type.
     */
    public MPCFileWriter(CompressionType compressionType, TempFileAllocator tempFileAllocator, Comparator<Column> columnComparator)
            throws IOException
    {
        // The allocator is stored before createSparseTableBuilder runs, since that hook allocates
        // its temp file through it.
        this.tempFileAllocator = tempFileAllocator;
        this.columnComparator = columnComparator;
        this.columnSet = createColumnSet();
        this.sparseTableBuilder = createSparseTableBuilder();
    }

    protected ColumnSet createColumnSet()
    {
        return new ColumnSet();
    }

    protected SparseTableBuilder createSparseTableBuilder()
            throws IOException
    {
        return new SparseTableBuilder(allocateTempFile("sparse-table-", ".tmp"));
    }

    private File allocateTempFile(String prefix, String suffix)
            throws IOException
    {
        File tempFile = tempFileAllocator.allocate(prefix, suffix);
        tempFiles.add(tempFile);
        return tempFile;
    }

    /**
     * Writes one record, a map of column name to value.
     */
    public void add(MapValue record)
            throws IOException
    {
        // Naming the columns now fixes their first-seen order before the records go to disk, where
        // only finish reads them again.
        for (Value name : record.keySet()) {
            columnSet.get(name);
        }
        sparseTableBuilder.add(record);
        ++recordCount;
    }

    public long getRecordCount()
    {
        return recordCount;
    }

    /**
     * Every column gets one value per record: nil where a record lacks it, and nil throughout for
     * a column that never got a builder.
     */
    public void finish()
            throws IOException
    {
        sparseTableBuilder.close();
        List<Column> columns = columnSet.getColumns();
        List<Column> newColumns = new ArrayList<>();
        for (Column column : columns) {
            // A column that already has a builder keeps it and is not filled from the records; it
            // is still closed and laid out below.
            if (!column.builderIsSet()) {
                File blockFile = allocateTempFile("column-block-", ".tmp");
                column.setBuilder(blockFile, new GzipBlockBuilder(blockFile));
                newColumns.add(column);
            }
        }
        long written = 0;
        try (MessageUnpacker records = sparseTableBuilder.openRecords()) {
            for (; records.hasNext(); ++written) {
                // Keys are matched by their bytes, as in ColumnSet, so a string key and a binary
                // column name with the same bytes meet.
                Map<ByteBuffer, Value> record = new HashMap<>();
                for (Map.Entry<Value, Value> entry : records.unpackValue().asMapValue().entrySet()) {
                    record.put(ByteBuffer.wrap(entry.getKey().asRawValue().asByteArray()), entry.getValue());
                }
                for (Column column : newColumns) {
                    column.getBuilder().add(record.getOrDefault(ByteBuffer.wrap(column.getName()), ValueFactory.newNil()));
                }
            }
        }
        // Pads with nil when the sparse table holds fewer records than add counted; when the
        // counts agree, the loop runs zero times.
        for (; written < getRecordCount(); ++written) {
            for (Column column : newColumns) {
                column.getBuilder().add(ValueFactory.newNil());
            }
        }
        // Closing writes the GZIP trailer; the file lengths read below are only final after this.
        for (Column column : columns) {
            column.getBuilder().close();
        }

        // Sorting comes after closing because a comparator such as FileSizeComparator reads the
        // block file lengths.
        columns.sort(columnComparator);
        List<MPCFile.ColumnInfo> columnInfo = new ArrayList<>();
        // Blocks start right after the header: for columns time and a that is 16 + (20 + 4) + (20
        // + 1) = 61, and each next offset adds the previous block's length.
        long offset = MPCFile.headerLength(columns.stream().map(Column::getName).toList());
        for (Column column : columns) {
            columnInfo.add(new MPCFile.ColumnInfo(column.getName(), offset, column.getFile().length()));
            offset += column.getFile().length();
        }
        // Taken straight from the allocator rather than through allocateTempFile, so it is kept
        // out of tempFiles.
        file = tempFileAllocator.allocate("mpc-", ".mpc1");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            MPCFile.writeHeaderAndColumnInfo(out, new MPCFile.Header(getRecordCount()), columnInfo);
            for (Column column : columns) {
                // Copied in the same sorted order as columnInfo, so each block lands at the offset
                // recorded for it.
                Files.copy(column.getFile().toPath(), out);
            }
        }
    }

    /**
     * The file that finish() assembled. close() leaves it in place.
     */
    public File getFile()
    {
        return file;
    }

    /**
     * Removes the block files and the writer's own temporary files.
     */
    @Override
    public void close()
            throws IOException
    {
        for (Column column : columnSet.getColumns()) {
            if (column.getFile() != null) {
                // Block files made in finish are also in tempFiles; deleteIfExists lets the second
                // attempt pass quietly.
                Files.deleteIfExists(column.getFile().toPath());
            }
        }
        for (File tempFile : tempFiles) {
            Files.deleteIfExists(tempFile.toPath());
        }
    }

    private static class GzipBlockBuilder
            implements BlockBuilder
    {
        private final MessagePacker packer;

        GzipBlockBuilder(File file)
                throws IOException
        {
            // The 8192 is the GZIP stream's buffer size; each value is compressed into the block
            // file as it is packed.
            this.packer = MessagePack.newDefaultPacker(new GZIPOutputStream(new FileOutputStream(file), 8192));
        }

        @Override
        public void add(Value value)
                throws IOException
        {
            packer.packValue(value);
        }

        @Override
        public void close()
                throws IOException
        {
            packer.close();
        }
    }
}
