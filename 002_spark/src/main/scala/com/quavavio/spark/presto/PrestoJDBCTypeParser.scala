/*
 * Parses a Presto type name by lowercasing it, splitting the base name from its parenthesized
 * arguments and matching the pair. It recurses into array elements and map keys and values. Any
 * name it cannot parse gives None.
 */
package com.quavavio.spark.presto

import org.apache.spark.sql.types._

import scala.util.Try

/**
  * Maps Presto type names, as the JDBC driver reports them, to Spark types.
  */
object PrestoJDBCTypeParser {
  def parseDataType(typeName: String): Option[DataType] = {
    // Because the name is trimmed and lowercased, "  BIGINT " parses as bigint.
    val name = typeName.trim.toLowerCase
    val open = name.indexOf('(')
    // An opening parenthesis without a closing one at the very end, as in "decimal(1,2,3", is
    // rejected.
    if (open >= 0 && !name.endsWith(")")) {
      return None
    }
    val (base, args) =
      // The text between the first '(' and the final ')' is split into arguments; "map(varchar,
      // array(double))" gives "varchar" and "array(double)".
      if (open < 0) (name, Seq.empty) else (name.substring(0, open).trim, splitArguments(name.substring(open + 1, name.length - 1)))
    (base, args) match {
      case ("boolean", Seq())                  => Some(BooleanType)
      case ("tinyint", Seq())                  => Some(ByteType)
      case ("smallint", Seq())                 => Some(ShortType)
      case ("integer", Seq())                  => Some(IntegerType)
      case ("bigint", Seq())                   => Some(LongType)
      case ("real", Seq())                     => Some(FloatType)
      case ("double", Seq())                   => Some(DoubleType)
      // Try turns both a non-numeric argument and a precision or scale that DecimalType refuses
      // into None.
      case ("decimal", Seq(precision, scale))  => Try(DecimalType(precision.toInt, scale.toInt)).toOption
      // varchar accepts any number of arguments, while char needs exactly one.
      case ("varchar", _) | ("char", Seq(_))   => Some(StringType)
      case ("varbinary", Seq())                => Some(BinaryType)
      case ("date", Seq())                     => Some(DateType)
      // Any precision is dropped, so timestamp(3) becomes TimestampType.
      case ("timestamp", _)                    => Some(TimestampType)
      case ("array", Seq(elementType))         => parseDataType(elementType).map(ArrayType(_))
      case ("map", Seq(keyType, valueType)) =>
        for (k <- parseDataType(keyType); v <- parseDataType(valueType)) yield MapType(k, v)
      // Unmatched names, such as row(x bigint) or json, give None.
      case _ => None
    }
  }

  /**
    * Splits type arguments at the commas outside parentheses: "varchar, array(map(a, b))" gives
    * two.
    */
  private def splitArguments(s: String): Seq[String] = {
    val args  = Seq.newBuilder[String]
    var depth = 0
    var start = 0
    for ((c, i) <- s.zipWithIndex) {
      c match {
        case '('                => depth += 1
        case ')'                => depth -= 1
        // Only commas at depth zero split, so the commas inside a nested type stay with their
        // argument.
        case ',' if depth == 0 =>
          args += s.substring(start, i)
          start = i + 1
        case _ =>
      }
    }
    (args += s.substring(start)).result().map(_.trim)
  }
}
