package com.quavavio.partition.mpc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Layout of an MPC file: the header (magic, record count, column count), then the column list
 * (name length, name bytes, absolute offset and size of the block, for each column), then the
 * column blocks. Each block is a GZIP stream of MessagePack values, one per record.
 */
public final class MPCFile
{
    private static final int MAGIC = 0x4d504331; // "MPC1"

    private MPCFile() {}

    /**
     * Reads from the channel's current position, which is the start of the file. A channel that
     * ends before the column list is complete raises EOFException.
     */
    public static HeaderAndColumnInfo readHeaderAndColumnInfo(ReadableByteChannel channel, long fileSize)
            throws IOException
    {
        DataInputStream in = new DataInputStream(Channels.newInputStream(channel));
        if (in.readInt() != MAGIC) {
            throw new IOException("not an MPC file");
        }
        Header header = new Header(in.readLong());
        int columnCount = in.readInt();
        ArrayList<ColumnInfo> columns = new ArrayList<>(columnCount);
        for (int i = 0; i < columnCount; ++i) {
            byte[] name = new byte[in.readInt()];
            in.readFully(name);
            columns.add(new ColumnInfo(name, in.readLong(), in.readLong()));
        }
        return new HeaderAndColumnInfo(header, columns);
    }

    public static int headerLength(List<byte[]> columnNames)
    {
        return 16 + columnNames.stream().mapToInt(name -> 20 + name.length).sum();
    }

    public static void writeHeaderAndColumnInfo(DataOutputStream out, Header header, List<ColumnInfo> columns)
            throws IOException
    {
        out.writeInt(MAGIC);
        out.writeLong(header.getRecordCount());
        out.writeInt(columns.size());
        for (ColumnInfo column : columns) {
            out.writeInt(column.name.length);
            out.write(column.name);
            out.writeLong(column.offset);
            out.writeLong(column.size);
        }
    }

    public static class Header
    {
        private final long recordCount;

        public Header(long recordCount)
        {
            this.recordCount = recordCount;
        }

        public long getRecordCount()
        {
            return recordCount;
        }
    }

    public static class ColumnInfo
    {
        private final byte[] name;
        private final long offset;
        private final long size;
        private boolean opened;

        public ColumnInfo(byte[] name, long offset, long size)
        {
            this.name = name;
            this.offset = offset;
            this.size = size;
        }

        public byte[] getName()
        {
            return name;
        }

        public long getOffset()
        {
            return offset;
        }

        public long getSize()
        {
            return size;
        }

        public void setOpened()
        {
            this.opened = true;
        }
    }

    public static class HeaderAndColumnInfo
    {
        private final Header header;
        private final ArrayList<ColumnInfo> columnList;

        public HeaderAndColumnInfo(Header header, ArrayList<ColumnInfo> columnList)
        {
            this.header = header;
            this.columnList = columnList;
        }

        public Header getHeader()
        {
            return header;
        }

        public ArrayList<ColumnInfo> getColumnList()
        {
            return columnList;
        }
    }
}
