/*
 * Exposes an InfluxDB server as a tree of source paths and describes each path as a dataset.
 * inventory lists every database except "_internal", asks the client for each one's measurements,
 * and folds partitioned measurement names into virtual names using regexes from the connection
 * properties. Each result becomes a /database/measurement path. extractItems takes such a two-part
 * path and builds one dataset: a time column, then the tag keys, then the field keys, with types
 * mapped from InfluxDB's native types. All remote calls go through the injected InfluxdbClient,
 * which close releases.
 */
package almero.connector.influxdb

import org.slf4j.LoggerFactory
import almero.connector.influxdb.InfluxdbConnectorFactory.{Database, Measurement, MeasurementPartitionPattern}
import almero.connector.InvalidPathException
import almero.connector.libs.scala.Extensions.TraversableOnceTryExtension
import almero.connector.source._
import almero.connector.spi.{DatasetCollect, DatastorageConnector, SourceConnectorConfiguration}

import java.util.regex.Pattern
import scala.collection.immutable.Seq
import scala.util.{Failure, Success, Try}
import almero.connector.source.datatype._

class InfluxdbConnector(val connection: PropertyValues, val configuration: SourceConnectorConfiguration, val influxdb: InfluxdbClient)
  extends DatastorageConnector with DatasetCollect {
  private val logger = LoggerFactory.getLogger(classOf[InfluxdbConnector])

  override def close(): Unit = influxdb.close()

  override def inventory(): Try[Iterator[SourcePath]] = {
    // Inventory gets all measurements from all databases
    influxdb
      .listDatabases()
      .map(_.filterNot(_ == "_internal")) // remove the influx internal database
      .flatMap { databases =>
        // The per-database results are combined with sequence into one Try, then flattened into a
        // single iterator of paths.
        databases.map(databaseInventory).sequence.map(_.flatten.iterator)
      }
  }

  private def departitionMeasurements(measurements: Seq[String]): Try[Seq[String]] = {
    // If the partition pattern property is absent, measurement names pass through unchanged.
    connection(MeasurementPartitionPattern) match {
      case None => Success(measurements)
      case Some(patterns) =>
        logger.debug("departitionMeasurements with patterns: {}", patterns)
        // The whitespace-separated patterns are compiled on each call, and each compile is wrapped
        // in Try.
        parsePatterns(patterns).map { patternList =>
          // After mapping, distinct merges partitions that share a virtual name, so cpu_01 and
          // cpu_02 under pattern _\d+$ give a single cpu* entry.
          measurements
            .map { measurement =>
              patternList
                .flatMap { p =>
                  val matcher = p.matcher(measurement)
                  if (matcher.find()) {
                    // Only the first match is replaced by "*". Every pattern is tried, but
                    // headOption keeps the result of the earliest pattern in the list that
                    // matched.
                    val virtualName = matcher.replaceFirst("*")
                    logger.debug("measurement {} matches {} to {}", measurement, p.pattern(), virtualName)
                    Some(virtualName)
                  } else None
                }
                .headOption
                .getOrElse {
                  logger.debug("mesurement {} matches no pattern", measurement)
                  measurement
                }
            }
            .distinct
        }
    }
  }

  private def parsePatterns(patterns: String): Try[Seq[Pattern]] =
    patterns.split("\\s+").toVector.map(p => Try(Pattern.compile(p))).sequence

  private def databaseInventory(db: String): Try[Seq[SourcePath]] = {
    for {
      dbPath <- ZeePath.from(s"/$db")
      measurements <- influxdb.listMeasurements(db)
      virtualMeasurements <- departitionMeasurements(measurements)
      // Each virtual measurement name, including any "*", becomes a child of the /database path.
      zeePaths <- virtualMeasurements.map(m => SourcePath(dbPath.child(m))).sequence
    } yield zeePaths
  }

  override def extractItems(path: ZeePath): Try[Iterable[SourceItem]] = {
    for {
      ts     <- extractInfluxTs(path)
      fields <- extractSourceFields(ts.database, ts.measurement)
    } yield {
      val name = SourceItemName(ts.measurement)
      val properties = PropertyValues.fromStringMap(
        Map(
          Database -> ts.database,
          Measurement -> ts.measurement
        ))
      Seq(SourceDataset(name, path, fields, properties, Seq("time"), description = None))
    }
  }
  /**
   * The path must have exactly two parts, database then measurement. Any other depth fails with
   * InvalidPathException.
   */
  private[influxdb] def extractInfluxTs(path: ZeePath): Try[InfluxTS] =
    path.parts match {
      case Seq(database, measurement) => Success(InfluxTS(database.value, measurement.value))
      case _ => Failure(new InvalidPathException(path, "path pattern must be '/database/measurement'"))
    }

  private def extractSourceFields(database: String, measurement: String): Try[Seq[SourceField]] = {
    for {
      tagKeys    <- influxdb.showTagKeys(database, measurement)
      fieldsKeys <- influxdb.showFieldKeys(database, measurement)
    } yield {
      val time = SourceField.useNameAndTypeAsKey(
        sourceItemName = SourceItemName("time"),
        dataType = TimestampType,
        nativeType = "timestamp",
        ordinalPosition = 0,
        nullable = false,
        unique = false
      )

      // Ordinal positions run time at 0, tags from 1, then fields. With 2 tags and 3 fields, the
      // tags get 1 and 2 and the fields get 3, 4 and 5.
      val tags = tagKeys.zipWithIndex.map {
        case (tag, idx) =>
          SourceField.useNameAndTypeAsKey(
            sourceItemName = SourceItemName(tag),
            dataType = StringType,
            nativeType = "tag",
            ordinalPosition = idx + 1,
            nullable = true,
            unique = false
          )
      }

      val fields = fieldsKeys.zipWithIndex.map {
        case (field, idx) =>
          SourceField.useNameAndTypeAsKey(
            sourceItemName = SourceItemName(field.fieldKey),
            dataType = DataType.moreGenericType(field.fieldType.map(nativeToDataType).toSeq),
            nativeType = field.fieldType.mkString("|"),
            ordinalPosition = idx + tags.size + 1,
            nullable = true,
            unique = false
          )
      }

      (time +: tags) ++ fields
    }
  }

  /**
    * Maps InfluxDB native field types to data types.
    */
  private def nativeToDataType(nativeType: String): DataType =
    // Any native type not listed below maps to UnknownType.
    nativeType match {
      case "string" => StringType
      case "boolean" => BooleanType
      case "float" => DoubleType
      case "integer" => LongType
      case _ => UnknownType
    }
}

/**
 * Holds the database and measurement names taken from a two-part path.
 */
case class InfluxTS(database: String, measurement: String)
