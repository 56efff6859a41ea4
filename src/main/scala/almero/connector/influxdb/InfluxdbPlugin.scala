/*
 * PF4J plugin entry point, whose construction only logs a debug message.
 */
package almero.connector.influxdb

import org.pf4j.{Plugin, PluginWrapper}

class InfluxdbPlugin(wrapper: PluginWrapper) extends Plugin(wrapper) {
  log.debug("Plugin almero.connector.influxdb created")
}
