/*
 * Tests the column readers that MPCColumnReader.createColumnReader builds over a MessagePack
 * stream. Each test packs values with msgpack and hands the unpacker, a column type and a nullable
 * flag to the factory. It then drains the reader row by row through hasNext, isNull, a getter and
 * advance. The assertions pin how each target type converts input of another kind, how nullable
 * columns are wrapped, and which types the factory refuses at creation.
 */
package com.quavavio.partition.mpc.reader.columnar;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;
import org.msgpack.value.Value;
import org.msgpack.value.ValueType;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.msgpack.value.ValueFactory.emptyArray;
import static org.msgpack.value.ValueFactory.newArray;
import static org.msgpack.value.ValueFactory.newBinary;
import static org.msgpack.value.ValueFactory.newBoolean;
import static org.msgpack.value.ValueFactory.newFloat;
import static org.msgpack.value.ValueFactory.newInteger;
import static org.msgpack.value.ValueFactory.newMap;
import static org.msgpack.value.ValueFactory.newNil;
import static org.msgpack.value.ValueFactory.newString;

class MPCColumnReaderTest
{
    /**
     * Lets a getter that throws IOException be passed as a method reference such as
     * ColumnReader::getLong, which java.util.function.Function cannot declare.
     */
    interface Getter
    {
        Object get(ColumnReader reader)
                throws IOException;
    }

    /**
     * All values go one after another into a single buffer, so the reader sees them as consecutive
     * rows of one column.
     */
    static ColumnReader reader(ColumnValueType type, boolean nullable, Value... values)
            throws IOException
    {
        MessageBufferPacker packer = MessagePack.newDefaultBufferPacker();
        for (Value value : values) {
            packer.packValue(value);
        }
        return MPCColumnReader.createColumnReader(MessagePack.newDefaultUnpacker(packer.toByteArray()), type, nullable);
    }

    /**
     * Each row is checked with isNull before any getter runs, so a row that cannot be converted is
     * recorded as null and its getter is never called.
     */
    static List<Object> read(ColumnReader reader, Getter getter)
            throws IOException
    {
        List<Object> values = new ArrayList<>();
        while (reader.hasNext()) {
            values.add(reader.isNull() ? null : getter.get(reader));
            reader.advance();
        }
        return values;
    }

    static ColumnValueType type(ValueType valueType, ColumnValueType... parameterTypes)
    {
        return new ColumnValueType(valueType, parameterTypes);
    }

    /**
     * 2^64−1 is above Long.MAX_VALUE, so an INTEGER column reads it as null, while a FLOAT column
     * reads it as 1.8446744073709552E19, i.e. 2^64 after double rounding.
     */
    static final Value HUGE = newInteger(BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE));

    @Test
    void convertsWithEachReader()
            throws IOException
    {
        // The string "TRUE" gives true but "yes" gives false rather than null, integers give true
        // when nonzero (5 true, 0 false), and the float 1.5 gives null.
        assertEquals(asList(true, true, false, true, false, null, null),
                read(reader(type(ValueType.BOOLEAN), false, newBoolean(true), newString("TRUE"), newString("yes"), newInteger(5), newInteger(0), newFloat(1.5), newNil()), ColumnReader::getBoolean));
        // 3.7 is cut to 3, "42" is parsed but "1.5" is not, and true reads as 1.
        assertEquals(asList(3L, 42L, null, 1L, null, null),
                read(reader(type(ValueType.INTEGER), false, newFloat(3.7), newString("42"), newString("1.5"), newBoolean(true), HUGE, newNil()), ColumnReader::getLong));
        assertEquals(asList(1000.0, 1.8446744073709552E19, null, 2.0),
                read(reader(type(ValueType.FLOAT), false, newString("1e3"), HUGE, newString("x"), newInteger(2)), ColumnReader::getDouble));
        // Scalars are read as their text (12 as "12", true as "true"), while an array row gives
        // null.
        assertEquals(asList("s", "b", "12", "1.5", "true", null),
                read(reader(type(ValueType.STRING), false, newString("s"), newBinary("b".getBytes(StandardCharsets.UTF_8)), newInteger(12), newFloat(1.5), newBoolean(true), emptyArray()),
                        r -> new String(r.getMemoryReference().toByteArray(), StandardCharsets.UTF_8)));
        assertEquals(asList(newString("s"), null), read(reader(type(ValueType.STRING), false, newString("s"), emptyArray()), ColumnReader::getValue));
        assertEquals(asList("s", null),
                read(reader(type(ValueType.BINARY), false, newString("s"), newInteger(1)), r -> new String(r.getByteArray(), StandardCharsets.UTF_8)));
        // Each element is converted by the element type, so "x" becomes a null element inside the
        // list, and a non-array row (3) is null as a whole.
        assertEquals(asList(asList(1L, 2L, null), null, asList(4L)),
                read(reader(type(ValueType.ARRAY, type(ValueType.INTEGER)), false, newArray(newInteger(1), newString("2"), newString("x")), newInteger(3), newArray(newInteger(4))), ColumnReader::getList));
        // The entry with a nil key is dropped, the duplicate key "a" keeps its last value 3, and a
        // string row gives a null map.
        assertEquals(asList(Map.of("a", 3L), null),
                read(reader(type(ValueType.MAP, type(ValueType.STRING), type(ValueType.INTEGER)), false, newMap(newString("a"), newInteger(1), newNil(), newInteger(2), newString("a"), newInteger(3)), newString("m")), ColumnReader::getMap));
    }

    @Test
    void readsNullableColumnsAsValues()
            throws IOException
    {
        // A nullable column is wrapped in NullColumnReader, which still returns converted values:
        // element 1 comes back as the string "1".
        ColumnReader reader = reader(type(ValueType.ARRAY, type(ValueType.STRING)), true, newArray(newString("a"), newInteger(1)), newNil());
        assertEquals(NullColumnReader.class, reader.getClass());
        assertEquals(asList(newArray(newString("a"), newString("1")), null), read(reader, ColumnReader::getValue));
        // The wrapper exposes one child, the reader for the array's elements.
        assertEquals(1, reader.getChildren().size());
        // Map values are converted to floats (1 to 1.0, "2" to 2.0), and the non-map row 0 reads
        // as null.
        reader = reader(type(ValueType.MAP, type(ValueType.STRING), type(ValueType.FLOAT)), true, newMap(newString("a"), newInteger(1), newString("b"), newString("2")), newInteger(0));
        assertEquals(asList(Map.of(newString("a"), newFloat(1.0), newString("b"), newFloat(2.0)), null), read(reader, r -> r.getValue().asMapValue().map()));
    }

    @Test
    void refusesWhatItCannotRead()
            throws IOException
    {
        // A NIL column type is refused when the reader is built, and so is an ARRAY type that
        // names no element type.
        assertThrows(IllegalStateException.class, () -> reader(type(ValueType.NIL), false));
        assertThrows(IllegalArgumentException.class, () -> reader(type(ValueType.ARRAY), false));
        ColumnReader reader = reader(type(ValueType.BOOLEAN), false, newBoolean(true));
        // isNull is called first, as read does, so the failure below comes from the conversion
        // itself: getLong on a boolean column throws rather than returning a value.
        reader.isNull();
        assertThrows(TypeConversionException.class, reader::getLong);
    }
}
