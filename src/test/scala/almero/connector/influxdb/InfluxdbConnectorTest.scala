/*
 * Integration tests for the InfluxDB connector, run against a live server. Each test writes
 * line-protocol points into a new database through withDatabase. It then checks the inventory
 * paths, the fields that extractItems builds, the connection settings and the client's lastTime.
 * The helpers open a fresh connector from the factory, always with the server URL. The inventory
 * helper keeps only paths under the test's own database, so other databases on the server don't
 * affect the results.
 */
package almero.connector.influxdb

import java.time.Instant
import java.util.concurrent.TimeUnit

import almero.connector.InvalidPathException
import almero.connector.source._
import almero.connector.source.datatype._
import almero.connector.spi.DatasetCollect
import org.influxdb.InfluxDB.ConsistencyLevel
import org.influxdb.InfluxDBFactory
import org.influxdb.dto.Query
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.{Failure, Success}

/** Runs against the InfluxDB at INFLUXDB_URL (default http://127.0.0.1:8086); each test owns a database. */
class InfluxdbConnectorTest {
  private val url = sys.env.getOrElse("INFLUXDB_URL", "http://127.0.0.1:8086")

  private def withDatabase(lines: String*)(body: String => Unit): Unit = {
    // The nanosecond suffix keeps database names distinct between tests and runs on one server.
    val db = s"test_${System.nanoTime}"
    val admin = InfluxDBFactory.connect(url)
    try {
      admin.query(new Query(s"create database $db"))
      // Timestamps in the lines are read as milliseconds, so the point at 3000 is
      // Instant.ofEpochMilli(3000) in the lastTime test.
      admin.write(db, "autogen", ConsistencyLevel.ONE, TimeUnit.MILLISECONDS, lines.mkString("\n"))
      body(db)
    } finally {
      admin.query(new Query(s"drop database $db"))
      admin.close()
    }
  }

  private def connect(settings: (SourceProperty, String)*) =
    // toMap keeps the last entry for a repeated key, so a Url passed in settings replaces the
    // default one, as the port 1 check relies on.
    new InfluxdbConnectorFactory().newConnector(PropertyValues.fromStringMap(((InfluxdbConnectorFactory.Url -> url) +: settings).toMap), "test")

  private def inventory(db: String, settings: (SourceProperty, String)*) =
    connect(settings: _*).get.inventory().map(_.map(_.toString).filter(_.startsWith(s"/$db/")).toSet)

  private def fields(db: String, measurement: String): Map[String, SourceField] = {
    val items = connect().get.asInstanceOf[DatasetCollect].extractItems(ZeePath.from(s"/$db/$measurement").get).get
    // Throws a MatchError unless extractItems gives exactly one item and that item is a
    // SourceDataset.
    val Seq(dataset: SourceDataset) = items.toSeq
    assertEquals(Seq("time"), dataset.keyColumns)
    dataset.fields.map(f => f.name.value -> f).toMap
  }

  /**
   * usage is a float in cpu_2021 (1.5, and 1 without the i suffix) and an integer in cpu_2022
   * (2i), so cpu_* mixes native types.
   */
  private val partitions = Seq("cpu_2021,host=a usage=1.5 1000", "cpu_2022,host=a usage=2i 2000", "cpu_2021,host=b usage=1 3000")

  @Test def inventoryListsMeasurementsAndFoldsPartitions(): Unit = withDatabase(partitions :+ "mem,host=a free=1i": _*) { db =>
    assertEquals(Success(Set(s"/$db/cpu_2021", s"/$db/cpu_2022", s"/$db/mem")), inventory(db))
    assertFalse(connect().get.inventory().get.exists(_.toString.startsWith("/_internal")))
    val pattern = InfluxdbConnectorFactory.MeasurementPartitionPattern
    // With the pattern \d+, cpu_2021 and cpu_2022 are expected to fold into cpu_* while mem stays.
    // An unparsable regex must make inventory fail.
    assertEquals(Success(Set(s"/$db/cpu_*", s"/$db/mem")), inventory(db, pattern -> "\\d+"))
    assertTrue(inventory(db, pattern -> "x (").isFailure)
  }

  @Test def extractItemsGivesTimeTagsAndTypedFields(): Unit =
    withDatabase("m,host=a,region=eu value=1.5,count=2i,ok=true,label=\"x\" 1000" +: partitions :+ "old_cpu_1,zone=z spare=1i 9000": _*) { db =>
      val m = fields(db, "m")
      // Expected ordinals: time is 0, the two tags take 1 and 2, and the four fields take 3 to 6.
      assertEquals((0, TimestampType), (m("time").ordinalPosition, m("time").dataType))
      assertEquals(Seq("host", "region"), m.values.filter(_.dataType == StringType).filter(_.nativeType == "tag").toSeq.sortBy(_.ordinalPosition).map(_.name.value))
      assertEquals(Set(1, 2), Set(m("host").ordinalPosition, m("region").ordinalPosition))
      assertEquals(Map("value" -> DoubleType, "count" -> LongType, "ok" -> BooleanType, "label" -> StringType),
        Seq("value", "count", "ok", "label").map(k => k -> m(k).dataType).toMap)
      assertEquals(Set(3, 4, 5, 6), Seq("value", "count", "ok", "label").map(m(_).ordinalPosition).toSet)

      // cpu_* must cover both cpu_ measurements but not old_cpu_1, whose zone and spare fields
      // would otherwise appear in the key set.
      val cpu = fields(db, "cpu_*")
      assertEquals(Set("time", "host", "usage"), cpu.keySet)
      val usage = cpu("usage")
      assertEquals(DoubleType, usage.dataType)
      assertTrue(Set("float|integer", "integer|float")(usage.nativeType), usage.nativeType)

      val connector = connect().get.asInstanceOf[DatasetCollect]
      // A path with only the database, or with a part below the measurement, must fail with
      // InvalidPathException.
      for (path <- Seq(s"/$db", s"/$db/m/x")) connector.extractItems(ZeePath.from(path).get) match {
        case Failure(e) => assertTrue(e.isInstanceOf[InvalidPathException], e.toString)
        case other => fail(s"$path gave $other")
      }
    }

  @Test def measurementNameWithQuoteAndBackslashIsFound(): Unit = withDatabase("""we"ird\m,host=a v=1 1000""") { db =>
    assertEquals(Success(Set(s"/$db/we" + "\"ird\\m")), inventory(db))
    assertEquals(DoubleType, fields(db, "we\"ird\\m")("v").dataType)
  }

  @Test def connectNeedsUrlAndAcceptsCredentials(): Unit = {
    assertTrue(new InfluxdbConnectorFactory().newConnector(PropertyValues.fromStringMap(Map.empty[SourceProperty, String]), "test").isFailure)
    val withCredentials = connect(InfluxdbConnectorFactory.User -> "user", InfluxdbConnectorFactory.Password -> "secret")
    assertTrue(withCredentials.flatMap(_.inventory()).isSuccess)
    // Creating the connector must succeed without reaching port 1; the failure is expected only
    // when inventory runs.
    assertTrue(connect(InfluxdbConnectorFactory.Url -> "http://localhost:1").get.inventory().isFailure)
  }

  @Test def lastTimeIsLatestOfAllPartitions(): Unit = withDatabase(partitions :+ "old_cpu_1 v=1 9000": _*) { db =>
    val client = InfluxdbClient.connect(PropertyValues.fromStringMap(Map(InfluxdbConnectorFactory.Url -> url))).get
    try {
      // cpu_2021 has points at 1000 and 3000 and cpu_2022 has one at 2000, so the latest time is
      // 3000. old_cpu_1 at 9000 must not count, and a missing measurement gives Success(None).
      assertEquals(Success(Some(Instant.ofEpochMilli(3000))), client.lastTime(db, "cpu_*"))
      assertEquals(Success(Some(Instant.ofEpochMilli(2000))), client.lastTime(db, "cpu_2022"))
      assertEquals(Success(None), client.lastTime(db, "nothing"))
    } finally client.close()
  }
}
