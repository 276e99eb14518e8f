package com.quavavio.partition.mpc.merge;

/**
 * The record count of a file and the smallest and largest time in it.
 */
public class TimeIndexData
{
    private long recordCount;
    private long firstIndexKey = Long.MAX_VALUE;
    private long lastIndexKey = Long.MIN_VALUE;

    public void addRecordCount(long count)
    {
        recordCount += count;
    }

    public long getRecordCount()
    {
        return recordCount;
    }

    public void updateIndexRange(long time)
    {
        firstIndexKey = Math.min(firstIndexKey, time);
        lastIndexKey = Math.max(lastIndexKey, time);
    }

    public long getFirstIndexKey()
    {
        return firstIndexKey;
    }

    public long getLastIndexKey()
    {
        return lastIndexKey;
    }
}
