// Stand-in for the maker's client model class, which is not to be had here: a column of a table
// schema, with the name bytes its values stand under in a file.
package com.quavavio.client.model;

public class TDColumn
{
    private final String name;
    private final TDColumnType type;
    private final byte[] key;

    public TDColumn(String name, TDColumnType type, byte[] key)
    {
        this.name = name;
        this.type = type;
        this.key = key;
    }

    public String getName()
    {
        return name;
    }

    public TDColumnType getType()
    {
        return type;
    }

    public byte[] getKey()
    {
        return key;
    }
}
