/*
 * Round-trips a small file through MPCFileWriter and MPCFileReader: eager reading of every column,
 * lazy reading of all or named columns, the reader's size counters checked against the column list
 * and the file, and reading one raw GZIP block past the reader's usual setup.
 */
package com.quavavio.partition.mpc.reader;

import com.quavavio.partition.mpc.Column;
import com.quavavio.partition.mpc.CompressionType;
import com.quavavio.partition.mpc.MPCFile;
import com.quavavio.partition.mpc.reader.input.LocalInputFile;
import com.quavavio.partition.mpc.writer.MPCFileWriter;
import com.quavavio.partition.mpc.writer.TempFileAllocator;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.msgpack.value.ValueFactory.newInteger;
import static org.msgpack.value.ValueFactory.newMap;
import static org.msgpack.value.ValueFactory.newNil;
import static org.msgpack.value.ValueFactory.newString;

class MPCFileReaderTest
{
    @TempDir
    File dir;

    static final Value T = newString("time");
    static final Value A = newString("a");

    /**
     * Writes {time, a} rows where the second record lacks a; the file's columns are [time, a]
     * since the comparator puts the smaller block first.
     */
    File writeFile()
            throws Exception
    {
        try (MPCFileWriter writer = new MPCFileWriter(CompressionType.GZIP, new TempFileAllocator(dir), new Column.FileSizeComparator())) {
            writer.add(newMap(T, newInteger(1), A, newString("first row of a longer column")));
            // This record lacks a, so its a is written as nil.
            writer.add(newMap(T, newInteger(2)));
            writer.add(newMap(T, newInteger(3), A, newString("x")));
            writer.finish();
            assertEquals(3, writer.getRecordCount());
            return writer.getFile();
        }
    }

    static List<Value> readAll(MPCFileReader reader)
            throws Exception
    {
        List<Value> rows = new ArrayList<>();
        for (Value row = reader.next(); row != null; row = reader.next()) {
            rows.add(row);
        }
        return rows;
    }

    @Test
    void writesAndReadsEagerly()
            throws Exception
    {
        File file = writeFile();
        try (MPCFileReader reader = MPCFileReader.getEagerMPCFileReader(new LocalInputFile(file))) {
            // Column names come back as bytes and are turned into text here.
            assertEquals(asList("time", "a"), reader.getColumnNames().stream().map(String::new).toList());
            assertEquals(asList(
                    newMap(T, newInteger(1), A, newString("first row of a longer column")),
                    newMap(T, newInteger(2), A, newNil()),
                    newMap(T, newInteger(3), A, newString("x"))), readAll(reader));
            // The eager reader scans every block, so its compressed count should equal the sum of
            // all block sizes.
            long blocks = reader.getColumns().stream().mapToLong(MPCFile.ColumnInfo::getSize).sum();
            assertEquals(blocks, reader.getScannedCompressedSize());
            assertEquals(file.length(), reader.getFileSize());
            // Blocks sit back to back after the header with nothing behind them, so the first
            // offset plus their total is the file length.
            assertEquals(reader.getColumns().get(0).getOffset() + blocks, file.length());
            assertTrue(reader.getScannedUncompressedSize() > 0);
        }
    }

    @Test
    void readsLazilyAllOrNamedColumns()
            throws Exception
    {
        File file = writeFile();
        try (MPCFileReader reader = MPCFileReader.getLazyMPCFileReader(new LocalInputFile(file))) {
            assertEquals(3, readAll(reader).size());
        }
        // The unknown name matches no column, and the row still holds time and a.
        try (MPCFileReader reader = MPCFileReader.getLazyMPCFileReader(new LocalInputFile(file), asList("a", "unknown", "time"))) {
            // Record 1 had no a, so it reads back as nil.
            assertEquals(newMap(T, newInteger(2), A, newNil()), readAll(reader).get(1));
        }
        try (MPCFileReader reader = MPCFileReader.getLazyMPCFileReader(new LocalInputFile(file), asList("a"))) {
            assertEquals(newMap(A, newString("x")), readAll(reader).get(2));
            // Index 1 is a, since time comes first in the column list.
            MPCFile.ColumnInfo a = reader.getColumns().get(1);
            // Only the a block is scanned when only a is named.
            assertEquals(a.getSize(), reader.getScannedCompressedSize());
        }
        try (MPCFileReader reader = MPCFileReader.getLazyMPCFileReader(new LocalInputFile(file), asList("unknown"))) {
            // With no known column named, no row is returned at all.
            assertNull(reader.next());
        }
    }

    @Test
    void opensRawGzipBlock()
            throws Exception
    {
        File file = writeFile();
        try (MPCFileReader reader = MPCFileReader.getEagerMPCFileReader(new LocalInputFile(file))) {
            // The first column, time, whose block holds the integers 1, 2 and 3.
            MPCFile.ColumnInfo time = reader.getColumns().get(0);
            // The raw channel gives the block's bytes still compressed, so they are unzipped and
            // unpacked here by hand.
            MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(new GZIPInputStream(Channels.newInputStream(
                    reader.bypassInitAndOpenRawBlockReader(time.getOffset(), time.getSize()))));
            // One value per record, in record order.
            assertEquals(asList(1L, 2L, 3L), asList(unpacker.unpackLong(), unpacker.unpackLong(), unpacker.unpackLong()));
        }
    }
}
