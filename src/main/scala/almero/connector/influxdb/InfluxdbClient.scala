package almero.connector.influxdb

import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import java.time.Instant
import java.util.concurrent.TimeUnit

import org.influxdb.dto.Query
import org.influxdb.{InfluxDB, InfluxDBFactory, InfluxDBMapperException}
import org.slf4j.LoggerFactory
import almero.connector.libs.scala.Extensions._
import almero.connector.source.PropertyValues

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

object InfluxdbClient {
  private val logger = LoggerFactory.getLogger(classOf[InfluxdbClient])
  /**
   * Parses seconds with an optional fraction of 1 to 9 digits, followed by a zone ID or offset
   * such as Z.
   */
  private val rfc3339Formater = new DateTimeFormatterBuilder()
    .appendPattern("yyyy-MM-dd'T'HH:mm:ss")
    .appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true)
    .appendZoneOrOffsetId()
    .toFormatter

  def connect(connectionInfo: PropertyValues): Try[InfluxdbClient] = {
    connectionInfo(InfluxdbConnectorFactory.Url).toTry.flatMap { url =>
      // Credentials are used only when both user and password are set; either one alone gives an
      // unauthenticated connection.
      val creds: Option[(String, String)] = for {
        user <- connectionInfo(InfluxdbConnectorFactory.User)
        password <- connectionInfo(InfluxdbConnectorFactory.Password)
      } yield (user, password)
      creds match {
        case Some((user, password)) =>
          logger.info(s"connect as $user to influxdb $url")
          // Try turns exceptions from connect into a Failure.
          Try(new InfluxdbClient(InfluxDBFactory.connect(url, user, password)))
        case None =>
          logger.info(s"connect to influxdb $url")
          Try(new InfluxdbClient(InfluxDBFactory.connect(url)))
      }
    }
  }
}

/**
 * Callers own the client and must close it to release the underlying connection.
 */
class InfluxdbClient(private[influxdb] val influxdb: InfluxDB) extends AutoCloseable {

  override def close(): Unit = influxdb.close()

  def listDatabases(): Try[Seq[String]] =
    querySingleStringSeq(new Query("show databases"), "databases", "name")

  def listMeasurements(database: String): Try[Seq[String]] =
    querySingleStringSeq(new Query("show measurements", database), "measurements", "name")

  /** Show tag keys and embed error in `Try`.
    *
    * The tag keys of all the series matching the virtual measurement are merged and
    * deduplicated.
    *
    * @param database the database on which to list tag keys that match the virtual measurement.
    * @param measurement the virtual measurement (can contain "*" wildcards).
    * @return Success(list of tag keys present on the matching series), or Failure(InfluxdbException)
    *         if the server returns an error or no series.
    */
  def showTagKeys(database: String, measurement: String): Try[Seq[String]] = {
    // The clause is inserted as is, so virtualMeasurement must do all the quoting.
    val query = new Query(s"show tag keys from ${virtualMeasurement(measurement)}", database)
    queryMergedStringSeq(query, "tagKey")
  }

  /** Show field keys and embed error in `Try`.
    *
    * Fields with the same key in several series are merged.
    *
    * @param database InfluxDB database name.
    * @param measurement virtual measurement expression (can contains wildcards "*").
    * @return Success(list of fields with fields types) that are present on the matching series,
    *         or Failure(InfluxdbException) if the server returns an error or no series.
    */
  def showFieldKeys(database: String, measurement: String): Try[Seq[InfluxdbField]] = {
    val query = new Query(s"show field keys from ${virtualMeasurement(measurement)}", database)

    for {
      result <- extractHeadResult(influxdb.query(query))
      seriesSeq <- extractSeriesSeq(result)
      values <- {
        if (seriesSeq.isEmpty) {
          Failure(new InfluxdbException("No series in the response"))
        } else {
          seriesSeq.map(extractFieldList).sequence.flatMap { allFields =>
            // merge series
            (for {
              // groupBy gives no ordering, so the order of the returned fields is not stable.
              fields <- allFields.flatten
                .groupBy(_.fieldKey)
                .values
                .toSeq
              // Never empty, because groupBy only builds non-empty groups.
              head <- fields.headOption
            } yield {
              // Fields sharing a key are folded into the first one, and the first merge failure
              // fails the whole result.
              fields.tail.foldLeft(Try(head)) { (acc, f) =>
                acc.flatMap(_.merge(f))
              }
            }).sequence
          }
        }
      }
    } yield values
  }

  /** Return the last time of a measurement.
    *
    * If the `measurement` name contains "*" wildcard, it is converted into regular
    * expression and the query is a merge of the last time of all measurements that match
    * the regular expression.
    *
    * @param database database name.
    * @param measurement measurement name (can contain "*").
    * @return the last time found in the measurement(s).
    */
  def lastTime(database: String, measurement: String): Try[Option[Instant]] = {
    val query =
      new Query(s"select * from ${virtualMeasurement(measurement)} ORDER BY time DESC limit 1", database)

    for {
      // Numeric times then come back as epoch milliseconds, which the ofEpochMilli branches below
      // rely on.
      result <- extractHeadResult(influxdb.query(query, TimeUnit.MILLISECONDS))
      series <- extractSeriesSeq(result)
      values <- {
        if (series.isEmpty) {
          // No matching series yields Success(None) here, whereas showFieldKeys and showTagKeys
          // treat it as a failure.
          Success(Seq())
        } else {
          series.map(extractInstantColumn(_, "time")).sequence
        }
      }
      allValues = values.flatten
    } yield {
      // Each matching series can carry its own latest row, so the latest time across all of them
      // is kept.
      if (allValues.isEmpty) None else Some(allValues.max)
    }
  }

  /** Convert measurement argument into virtual measurement clause.
    *
    * If `measurement` contains a "*", turn it into a regular expression anchored at both ends;
    * otherwise, escape `measurement` by surrounding it with double quotes.
    *
    * Insert the returned value into a FROM clause.
    *
    * Examples: "foo" gives "\"foo\"", and "foo*" gives the regular expression
    * ^foo.*$ surrounded by slashes.
    *
    * @param measurement measurement name argument as provided by user
    * @return a regex if `measurement` contains a "*" (wildcard), an escaped string otherwise
    */
  private def virtualMeasurement(measurement: String): String = {
    if (measurement.indexOf("*") >= 0) {
      "/^" + measurement
        .replace("\\", "\\\\")
        .replace("/", "\\/")
        .replace(".", "\\.")
        .replace("*", ".*") + "$/"
    } else {
      "\"" + measurement.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
    }
  }

  private def querySingleStringSeq(
      query: Query,
      seriesName: String,
      columnName: String
  ): Try[Seq[String]] = {
    for {
      result <- extractHeadResult(influxdb.query(query))
      series <- extractSeriesSeq(result)
      // Only the first series with this name is read, and any others are ignored.
      serie <- series
        .find(_.getName == seriesName)
        .toTry(new InfluxdbException(s"No $seriesName series in the response"))
      values <- extractStringColumn(serie, columnName)
    } yield values
  }

  private def queryMergedStringSeq(query: Query, columnName: String): Try[Seq[String]] =
    for {
      result <- extractHeadResult(influxdb.query(query))
      series <- extractSeriesSeq(result)
      allValues <- if (series.isEmpty) {
        Failure(new InfluxdbException(s"No series in the response"))
      } else {
        series.map(extractStringColumn(_, columnName)).sequence
      }
    } yield {
      // distinct keeps the first occurrence, so keys come out in series order.
      allValues.flatten.distinct
    }

  private def extractResult(results: org.influxdb.dto.QueryResult, idx: Int): Try[org.influxdb.dto.QueryResult.Result] =
    extractAllResults(results).flatMap { allResults =>
      Try(allResults(idx)).mapFailure(_ => new InfluxdbException(s"No result for query $idx"))
    }

  // By name, so that an exception thrown by the query (server unreachable, HTTP error) becomes a Failure.
  private def extractHeadResult(results: => org.influxdb.dto.QueryResult): Try[org.influxdb.dto.QueryResult.Result] =
    Try(results).flatMap(extractAllResults).flatMap { allResults =>
      allResults.headOption.toTry(new InfluxdbException(s"No result to the query"))
    }

  private def extractAllResults(results: org.influxdb.dto.QueryResult): Try[Seq[org.influxdb.dto.QueryResult.Result]] = {
    if (results.hasError) {
      Failure(new InfluxdbException(results.getError))
    } else {
      // A null results list counts as empty, so extractHeadResult then fails with "No result to
      // the query".
      Success(Option(results.getResults).map(_.asScala.toSeq).getOrElse(Seq.empty))
    }
  }

  private def extractSeriesSeq(results: org.influxdb.dto.QueryResult.Result): Try[Seq[org.influxdb.dto.QueryResult.Series]] = {
    if (results.hasError) {
      Failure(new InfluxdbException(results.getError))
    } else {
      // A null series list, as when nothing matches, counts as empty.
      Success(Option(results.getSeries).map(_.asScala.toSeq).getOrElse(Seq.empty))
    }
  }

  private def extractStringColumn(
      series: org.influxdb.dto.QueryResult.Series,
      columnName: String
  ): Try[Seq[String]] = {
    extractAnyColumn(series, columnName) { item =>
      // The cast catches a non-string cell as a Failure, but a null cell passes the cast and comes
      // back as null.
      Try(item.asInstanceOf[String])
    }
  }

  private def extractInstantColumn(
      series: org.influxdb.dto.QueryResult.Series,
      columnName: String
  ): Try[Seq[Instant]] = {
    extractAnyColumn(series, columnName) {
      case string: String =>
        // String times are read with rfc3339Formater; a value it cannot parse becomes a Failure.
        Try(Instant.from(InfluxdbClient.rfc3339Formater.parse(string)))
      case long: java.lang.Long =>
        Try(Instant.ofEpochMilli(long))
      // time values may also come back as floating point numbers
      case double: java.lang.Double =>
        // Truncates any fractional millisecond, so 1.9 ms becomes 1 ms.
        Try(Instant.ofEpochMilli(double.longValue))
      case integer: Integer =>
        Try(Instant.ofEpochMilli(integer.longValue))
      case other =>
        Failure(new InfluxDBMapperException(s"Unsupported type ${other.getClass} for instant field $columnName"))
    }
  }

  private def extractAnyColumn[A](
      series: org.influxdb.dto.QueryResult.Series,
      columnName: String
  )(mapping: AnyRef => Try[A]): Try[Seq[A]] = {
    val colIdx = series.getColumns.indexOf(columnName)

    if (colIdx < 0) {
      Failure(new InfluxdbException(s"Missing $columnName column in series ${series.getName}"))
    } else {
      Option(series.getValues) match {
        // A series with no rows yields an empty column, not a failure.
        case None => Success(Seq.empty[A])
        case Some(values) =>
          // Rows too short to hold the column are dropped rather than failing the whole series.
          values.asScala.toVector
            .filter(_.size > colIdx)
            .map(_.get(colIdx))
            .map(mapping)
            .sequence
      }
    }
  }

  private def extractFieldList(series: org.influxdb.dto.QueryResult.Series): Try[Seq[InfluxdbField]] = {
    val keyColIdx = series.getColumns.indexOf("fieldKey")
    val typeColIdx = series.getColumns.indexOf("fieldType")

    // Reports both missing columns together rather than only the first one found.
    if (keyColIdx < 0 && typeColIdx < 0) {
      Failure(new InfluxdbException(s"Missing fieldKey and fieldType columns in series ${series.getName}"))
    } else if (keyColIdx < 0) {
      Failure(new InfluxdbException(s"Missing fieldKey column in series ${series.getName}"))
    } else if (typeColIdx < 0) {
      Failure(new InfluxdbException(s"Missing fieldType column in series ${series.getName}"))
    } else {
      // Each kept row must reach the larger index so that both cells can be read.
      val maxIdx = Math.max(keyColIdx, typeColIdx)

      Option(series.getValues) match {
        case None => Success(Seq.empty[InfluxdbField])
        case Some(values) =>
          values.asScala.toVector
            .filter(_.size > maxIdx)
            .map { line =>
              for {
                keyValue <- Try(line.get(keyColIdx).asInstanceOf[String])
                typeValue <- Try(line.get(typeColIdx).asInstanceOf[String])
              } yield InfluxdbField(keyValue, Set(typeValue))
            }
            .sequence
      }
    }
  }
}
