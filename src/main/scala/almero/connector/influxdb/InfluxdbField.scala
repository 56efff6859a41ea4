/*
 * One InfluxDB field key with the set of types recorded for it. merge unions the types of two
 * entries with the same key and fails on different keys.
 */
package almero.connector.influxdb

import scala.util.{Failure, Success, Try}

case class InfluxdbField(fieldKey: String, fieldType: Set[String]) {
  def merge(that: InfluxdbField): Try[InfluxdbField] =
    if (that.fieldKey == fieldKey) {
      Success(InfluxdbField(fieldKey, fieldType ++ that.fieldType))
    } else {
      Failure(new IllegalArgumentException(s"field nust have the same fieldKey '$fieldKey' != '${that.fieldKey}'"))
    }
}
