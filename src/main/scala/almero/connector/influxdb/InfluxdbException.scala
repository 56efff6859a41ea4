/*
 * Unchecked exception that carries only a message, for InfluxDB connector errors.
 */
package almero.connector.influxdb

class InfluxdbException(msg: String) extends RuntimeException(msg)
