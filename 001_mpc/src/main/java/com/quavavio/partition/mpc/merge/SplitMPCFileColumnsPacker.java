/*
 * Splits one local MPC file into several time-indexed outputs by copying, column by column, only
 * the rows that each split lists. extract reads the header and column table, then for every column
 * and every split seeks back to the column's offset, gunzips its msgpack values and streams the
 * selected ones into a fresh per-column temp file registered with that split's writer. Writers are
 * created on the first column and reused by index for the rest, so the order of
 * splitPositionsArray must stay the same across columns. finish finalizes every writer and returns
 * those holding records, and close closes all of them.
 */
package com.quavavio.partition.mpc.merge;

import com.quavavio.partition.mpc.Column;
import com.quavavio.partition.mpc.MPCFile;
import com.quavavio.partition.mpc.writer.TempFileAllocator;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.ImmutableBinaryValue;
import org.msgpack.value.Value;
import org.msgpack.value.ValueFactory;

public class SplitMPCFileColumnsPacker
        implements Closeable
{
    private final TempFileAllocator tempFileAllocator;
    /**
     * One writer per split index, shared by extract, finish and close; entry i belongs to
     * splitPositionsArray[i].
     */
    private final List<TimeIndexMPCFileWriter> writers;

    public SplitMPCFileColumnsPacker(TempFileAllocator tempFileAllocator)
    {
        this.tempFileAllocator = Objects.requireNonNull(tempFileAllocator, "tempFileAllocator is null");
        this.writers = new ArrayList<>();
    }

    public List<TimeIndexMPCFileWriter> extract(
            Supplier<TimeIndexMPCFileWriter> writerSupplier,
            File localFile,
            MPCFileSplitter.SplitPositions[] splitPositionsArray)
            throws IOException
    {
        Preconditions.checkState(localFile.exists() && localFile.canRead(), "cannot access local file: " + localFile.getAbsolutePath());
        try (SeekableByteChannel channel = Files.newByteChannel(localFile.toPath(), StandardOpenOption.READ)) {
            MPCFile.HeaderAndColumnInfo info = MPCFile.readHeaderAndColumnInfo(channel, localFile.length());
            for (MPCFile.ColumnInfo column : info.getColumnList()) {
                ImmutableBinaryValue name = ValueFactory.newBinary(column.getName());
                for (int i = 0; i < splitPositionsArray.length; ++i) {
                    // reset
                    MPCFileSplitter.SplitPositions splitPositions = splitPositionsArray[i];
                    // writeColumn consumes the positions with hasNext/next, so they are reset
                    // before every column pass; without this the second column would find them
                    // used up.
                    splitPositions.reset();

                    // Every split rereads the column from its start, so each column is
                    // decompressed once per split.
                    channel.position(column.getOffset());
                    // The first column creates the writer for split i, and its record count is
                    // added only then, as the number of positions in that split rather than once
                    // per column.
                    if (writers.size() <= i) {
                        TimeIndexMPCFileWriter writer = writerSupplier.get();
                        writer.addRecordCount(splitPositions.size());
                        writers.add(writer);
                    }
                    TimeIndexMPCFileWriter writer = writers.get(i);

                    try (MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(
                            new GZIPInputStream(Channels.newInputStream(
                                    new KeepOpenByteChannel(channel, column.getSize()))))) {
                        writeColumn(name, unpacker, writer, splitPositions);
                    }
                }
            }
        }
        // The result is an unmodifiable view over the internal list, so writers added by a later
        // extract call also show up in it.
        return Collections.unmodifiableList(writers);
    }

    /**
     * Walks the column's values in order, with currentPosition as the row index and nextPosition
     * as the next row to keep, skipping values before it and copying the matching one. Starting
     * nextPosition at -1 forces the first split position to be fetched on row 0. Example with
     * positions 2 and 5: rows 0 and 1 are skipped, row 2 is copied, row 3 fetches 5, rows 3 and 4
     * are skipped, row 5 is copied, and row 6 finds no positions left and returns. Positions must
     * be strictly increasing: a repeat such as 2, 2 fails the check at row 3.
     */
    private void writeColumn(Value name,
            MessageUnpacker unpacker,
            TimeIndexMPCFileWriter writer,
            MPCFileSplitter.SplitPositions splitPositions)
            throws IOException
    {
        long currentPosition = 0;
        long nextPosition = -1;
        boolean isTimeColumn = MPCFileSplitter.TIME_COLUMN.equals(name);
        try (MessagePacker packer = newColumnPacker(writer, name)) {
            // Positions past the column's last value are never reached; the loop simply ends when
            // the unpacker has no more values.
            while (unpacker.hasNext()) {
                if (currentPosition > nextPosition) {
                    if (splitPositions.hasNext()) {
                        nextPosition = splitPositions.next();
                        Preconditions.checkState(currentPosition <= nextPosition,
                                "currentPosition(%s) must be less than or equal nextPosition(%s)", currentPosition, nextPosition);
                    }
                    else {
                        // no need to read values to be skipped
                        return;
                    }
                }

                if (currentPosition < nextPosition) {
                    // skip
                    unpacker.skipValue();
                }
                else {
                    Preconditions.checkState(currentPosition == nextPosition,
                            "currentPosition(%s) != nextPosition(%s)", currentPosition, nextPosition);
                    Value value = unpacker.unpackValue();
                    packer.packValue(value);
                    // Only the time column feeds the writer's index range, and its values have to
                    // be numeric for asNumberValue to succeed.
                    if (isTimeColumn) {
                        writer.updateIndexRange(value.asNumberValue().toLong());
                    }
                }

                ++currentPosition;
            }
        }
    }

    public List<TimeIndexMPCFileWriter> finish()
            throws IOException
    {
        for (TimeIndexMPCFileWriter writer : writers) {
            writer.finish();
        }
        // Every writer is finished, but only those whose record count is above zero are returned,
        // so writers whose count stayed at zero drop out.
        return Collections.unmodifiableList(writers.stream().filter(writer -> writer.getRecordCount() > 0).collect(Collectors.toList()));
    }

    /**
     * Allocates a temp file for one column of one writer, installs it as that column's builder and
     * returns a gzip packer with an 8192-byte buffer that writes into it. The state check makes a
     * second block for the same column name in the same writer fail. The packer is closed by
     * writeColumn's try-with-resources, which also finishes the gzip stream.
     */
    private MessagePacker newColumnPacker(TimeIndexMPCFileWriter writer, Value keyName)
            throws IOException
    {
        File localFile = tempFileAllocator.allocate("column-block-", ".tmp");
        // setup column block
        writer.withColumnSet((columnSet) -> {
            Column column = columnSet.get(keyName);
            Preconditions.checkState(!column.builderIsSet(), "columnSet is already set for %s", keyName.toString());
            column.setBuilder(localFile, new NopBlockBuilder());
        });

        return MessagePack.newDefaultPacker(new GZIPOutputStream(Files.newOutputStream(localFile.toPath()), 8192));
    }

    @Override
    public void close()
            throws IOException
    {
        for (TimeIndexMPCFileWriter writer : writers) {
            writer.close();
        }
    }
}
