/*
 * Delays creating the unpacker until the stream is first used. The base class receives null, and
 * every access goes through the overridden getUnpacker, which calls the LazyOpener and caches the
 * result. The holder decodes each entry as a generic msgpack Value of any type.
 */
package com.quavavio.partition.mpc.reader.columnar;

import java.io.IOException;

import org.msgpack.core.MessageUnpacker;
import org.msgpack.value.Value;

/**
 * A {@link ColumnReader} that opens its unpacker only on first access and reads each entry as a generic value.
 */
public class LazyValueColumnReader
        extends AbstractColumnReader
{
    private final LazyValueHolder holder = new LazyValueHolder();
    private final LazyOpener opener;
    /**
     * Shadows the base class field, which stays null, so all access must go through getUnpacker().
     */
    private MessageUnpacker unpacker;

    public LazyValueColumnReader(LazyOpener opener)
    {
        super(null);
        this.opener = opener;
    }

    @Override
    protected MessageUnpacker getUnpacker()
            throws IOException
    {
        if (unpacker == null) {
            // Opened on first need; later calls reuse the cached unpacker.
            unpacker = opener.open();
        }
        return unpacker;
    }

    @Override
    protected LazyValueHolder current()
    {
        return holder;
    }

    @Override
    public Value getValue()
            throws IOException
    {
        return holder.getOrElseUpdate();
    }

    private class LazyValueHolder
            extends ColumnValueHolder
    {
        private Value value;

        protected boolean update()
                throws IOException
        {
            if (!isRead) {
                // unpackValue accepts every msgpack type, so no entry is rejected.
                value = getUnpacker().unpackValue();
                isRead = true;
            }
            // Always valid, so isNull is false even for a nil entry, which comes back as a nil
            // Value.
            return true;
        }

        public Value getOrElseUpdate()
                throws IOException
        {
            update();
            return value;
        }
    }

    public interface LazyOpener
    {
        MessageUnpacker open()
                throws IOException;
    }
}
