// Stand-in for the maker's client model class, which is not to be had here: just enough to name
// the primitive column types, and arrays and maps of them.
package com.quavavio.client.model;

import java.util.Arrays;
import java.util.List;

public class TDColumnType
{
    public enum Name
    {
        INT, LONG, FLOAT, DOUBLE, BOOLEAN, STRING, ARRAY, MAP
    }

    public static final TDColumnType INT = new TDColumnType(Name.INT);
    public static final TDColumnType LONG = new TDColumnType(Name.LONG);
    public static final TDColumnType FLOAT = new TDColumnType(Name.FLOAT);
    public static final TDColumnType DOUBLE = new TDColumnType(Name.DOUBLE);
    public static final TDColumnType BOOLEAN = new TDColumnType(Name.BOOLEAN);
    public static final TDColumnType STRING = new TDColumnType(Name.STRING);

    private final Name name;
    private final List<TDColumnType> parameters;

    private TDColumnType(Name name, TDColumnType... parameters)
    {
        this.name = name;
        this.parameters = Arrays.asList(parameters);
    }

    public static TDColumnType newArrayType(TDColumnType elementType)
    {
        return new TDColumnType(Name.ARRAY, elementType);
    }

    public static TDColumnType newMapType(TDColumnType keyType, TDColumnType valueType)
    {
        return new TDColumnType(Name.MAP, keyType, valueType);
    }

    public Name getName()
    {
        return name;
    }

    /**
     * The element type of an array; the key and the value type of a map.
     */
    public List<TDColumnType> getParameters()
    {
        return parameters;
    }
}
