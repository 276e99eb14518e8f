/*
 * Writes a five-record MPC file and splits its rows into time-indexed files through
 * SplitMPCFileColumnsPacker, checking record counts, time ranges, column sets and row contents of
 * the results.
 */
package com.quavavio.partition.mpc.merge;

import com.quavavio.partition.mpc.Column;
import com.quavavio.partition.mpc.CompressionType;
import com.quavavio.partition.mpc.MPCFile;
import com.quavavio.partition.mpc.reader.MPCFileReader;
import com.quavavio.partition.mpc.reader.input.LocalInputFile;
import com.quavavio.partition.mpc.writer.MPCFileWriter;
import com.quavavio.partition.mpc.writer.TempFileAllocator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.msgpack.value.Value;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.msgpack.value.ValueFactory.newInteger;
import static org.msgpack.value.ValueFactory.newMap;
import static org.msgpack.value.ValueFactory.newNil;
import static org.msgpack.value.ValueFactory.newString;

class SplitMPCFileColumnsPackerTest
{
    @TempDir
    File dir;

    static final Value T = newString("time");
    static final Value V = newString("v");
    static final Value TAG = newString("tag");

    /**
     * Reads rows with the eager reader until next returns null.
     */
    static List<Value> readAll(File file)
            throws Exception
    {
        List<Value> rows = new ArrayList<>();
        try (MPCFileReader reader = MPCFileReader.getEagerMPCFileReader(new LocalInputFile(file))) {
            for (Value row = reader.next(); row != null; row = reader.next()) {
                rows.add(row);
            }
        }
        return rows;
    }

    @Test
    void splitsRowsIntoTimeIndexedFiles()
            throws Exception
    {
        TempFileAllocator allocator = new TempFileAllocator(dir);
        File source;
        try (MPCFileWriter writer = new MPCFileWriter(CompressionType.GZIP, allocator, new Column.FileSizeComparator())) {
            for (int i = 0; i < 5; ++i) {
                // Record i has time 40 - 10i and v = i, so the times run 40, 30, 20, 10, 0.
                writer.add(newMap(T, newInteger(40 - i * 10), V, newInteger(i)));
            }
            writer.finish();
            source = writer.getFile();
        }
        // Supplier cannot throw a checked exception, so the writer's IOException is wrapped; each
        // split's writer indexes on time and also names a tag column.
        Supplier<TimeIndexMPCFileWriter> supplier = () -> {
            try {
                return new TimeIndexMPCFileWriter(asList(T, TAG), allocator);
            }
            catch (java.io.IOException e) {
                throw new UncheckedIOException(e);
            }
        };
        // Rows 1, 3 and 4 make the first split, the second is empty and row 0 makes the third.
        MPCFileSplitter.SplitPositions[] splits = {
                new MPCFileSplitter.SplitPositions(1, 3, 4),
                new MPCFileSplitter.SplitPositions(),
                new MPCFileSplitter.SplitPositions(0)};
        try (SplitMPCFileColumnsPacker packer = new SplitMPCFileColumnsPacker(allocator)) {
            assertEquals(3, packer.extract(supplier, source, splits).size());
            // A second extract on the same packer is expected to fail.
            assertThrows(IllegalStateException.class, () -> packer.extract(supplier, source, splits));
            List<TimeIndexMPCFileWriter> files = packer.finish();
            // Three splits were extracted but only two files are expected, the empty split giving
            // none.
            assertEquals(2, files.size());

            TimeIndexMPCFileWriter first = files.get(0);
            assertEquals(3, first.getRecordCount());
            // Times 30, 10 and 0 give a range from 0 to 30.
            assertEquals(asList(0L, 30L), asList(first.getFirstIndexKey(), first.getLastIndexKey()));
            // The columns are time, v and tag; tag never occurs in the source, so each row holds
            // nil for it.
            assertEquals(3, first.getColumnCount());
            assertEquals(asList(
                    newMap(TAG, newNil(), V, newInteger(1), T, newInteger(30)),
                    newMap(TAG, newNil(), V, newInteger(3), T, newInteger(10)),
                    newMap(TAG, newNil(), V, newInteger(4), T, newInteger(0))), readAll(first.getFile()));
            // Reads the stored header directly to check the record count written into the file.
            try (FileChannel channel = FileChannel.open(first.getFile().toPath())) {
                assertEquals(3, MPCFile.readHeaderAndColumnInfo(channel, first.getFile().length()).getHeader().getRecordCount());
            }

            TimeIndexMPCFileWriter second = files.get(1);
            // Only row 0, with time 40, so both ends of the range are 40.
            assertEquals(asList(40L, 40L), asList(second.getFirstIndexKey(), second.getLastIndexKey()));
            assertEquals(1, readAll(second.getFile()).size());
        }
    }
}
