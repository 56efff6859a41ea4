// Stand-in for the host platform's connector SDK: only what the plug-in calls.
package almero.connector.source.datatype

sealed trait DataType

case object TimestampType extends DataType
case object StringType extends DataType
case object BooleanType extends DataType
case object DoubleType extends DataType
case object LongType extends DataType
case object UnknownType extends DataType

object DataType {
  /** The narrowest type that holds values of all the given types. */
  def moreGenericType(types: Seq[DataType]): DataType =
    types.distinct match {
      case Seq() => UnknownType
      case Seq(single) => single
      case mixed if mixed.toSet == Set[DataType](LongType, DoubleType) => DoubleType
      case _ => StringType
    }
}
