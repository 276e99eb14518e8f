/*
 * Specializes MPCFileWriter for output that carries a time index: the record count and the first
 * and last index keys come from a TimeIndexData object instead of the base writer. It keeps a
 * handle on the column set that the base writer creates, so callers can install column builders
 * through withColumnSet. It replaces the sparse table builder with one shared instance that is
 * already closed. The constructors all funnel into the four-argument one, with GZIP compression, a
 * file-size comparator and a new TimeIndexData as defaults.
 */
package com.quavavio.partition.mpc.merge;

import com.quavavio.partition.mpc.Column;
import com.quavavio.partition.mpc.ColumnSet;
import com.quavavio.partition.mpc.CompressionType;
import com.quavavio.partition.mpc.writer.MPCFileWriter;
import com.quavavio.partition.mpc.writer.TempFileAllocator;
import com.quavavio.partition.mpc.writer.sparse.SparseTableBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import org.msgpack.value.Value;

public class TimeIndexMPCFileWriter
        extends MPCFileWriter
{
    /**
     * Created once when the class loads, on a temp file, and closed immediately; every instance
     * returns this same object from createSparseTableBuilder. An IOException here aborts class
     * initialization.
     */
    private static final SparseTableBuilder NOP_SPARSE_TABLE_BUILDER;

    static {
        try {
            NOP_SPARSE_TABLE_BUILDER = new SparseTableBuilder(Files.createTempFile("sparse-vector-", "tmp").toFile());
            NOP_SPARSE_TABLE_BUILDER.close();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private final TimeIndexData timeIndexData;
    /**
     * Assigned by createColumnSet; the constructor reads it right after super(...), which relies
     * on that call happening inside the superclass constructor. A field initializer here would
     * overwrite the value once super(...) returns.
     */
    private ColumnSet columnSet;

    public TimeIndexMPCFileWriter(List<Value> indexColumns, TempFileAllocator tempFileAllocator)
            throws IOException
    {
        this(indexColumns, tempFileAllocator, new Column.FileSizeComparator(), new TimeIndexData());
    }

    public TimeIndexMPCFileWriter(List<Value> indexColumns, TempFileAllocator tempFileAllocator, TimeIndexData timeIndexData)
            throws IOException
    {
        this(indexColumns, tempFileAllocator, new Column.FileSizeComparator(), timeIndexData);
    }

    public TimeIndexMPCFileWriter(List<Value> indexColumns, TempFileAllocator tempFileAllocator, Comparator<Column> columnCompare)
            throws IOException
    {
        this(indexColumns, tempFileAllocator, columnCompare, new TimeIndexData());
    }

    public TimeIndexMPCFileWriter(List<Value> indexColumns, TempFileAllocator tempFileAllocator, Comparator<Column> columnCompare, TimeIndexData timeIndexData)
            throws IOException
    {
        super(CompressionType.GZIP, tempFileAllocator, columnCompare);
        this.timeIndexData = timeIndexData;

        // Register every index column in the column set up front.
        for (Value indexColumn : indexColumns) {
            columnSet.get(indexColumn);
        }
    }

    @Override
    protected ColumnSet createColumnSet()
    {
        this.columnSet = super.createColumnSet();
        return this.columnSet;
    }

    @Override
    protected SparseTableBuilder createSparseTableBuilder()
    {
        return NOP_SPARSE_TABLE_BUILDER;
    }

    public void withColumnSet(Consumer<ColumnSet> columnSetConsumer)
    {
        columnSetConsumer.accept(this.columnSet);
    }

    /**
     * Overrides the base count with the TimeIndexData tally, which this class changes only through
     * addRecordCount.
     */
    @Override
    public long getRecordCount()
    {
        return timeIndexData.getRecordCount();
    }

    public void addRecordCount(long count)
    {
        timeIndexData.addRecordCount(count);
    }

    public void updateIndexRange(long time)
    {
        timeIndexData.updateIndexRange(time);
    }

    public long getFirstIndexKey()
    {
        return timeIndexData.getFirstIndexKey();
    }

    public long getLastIndexKey()
    {
        return timeIndexData.getLastIndexKey();
    }

    /**
     * Counts the columns registered so far, including the index columns added in the constructor.
     */
    public int getColumnCount()
    {
        return columnSet.size();
    }
}
