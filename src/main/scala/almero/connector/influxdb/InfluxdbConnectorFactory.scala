/*
 * Describes an InfluxDB connector to the host framework and builds connectors on demand. The
 * companion object holds the connector id and the property and metadata definitions, each with a
 * fixed UUID. The class gathers these into one SourceConnectorConfiguration. newConnector first
 * opens a client from the supplied property values, then wraps it with those values and that
 * configuration in an InfluxdbConnector.
 */
package almero.connector.influxdb

import java.util.UUID

import almero.connector.config.ConfigPropertyKey
import almero.connector.source._
import almero.connector.spi.{DatastorageConnector, DatastorageConnectorFactory, ItemCode, SourceConnectorConfiguration}

import scala.util.Try

class InfluxdbConnectorFactory extends DatastorageConnectorFactory {

  import InfluxdbConnectorFactory._

  /**
   * A failed connect is returned as the same Failure, so an InfluxdbConnector is built only around
   * a client that connected.
   */
  override def newConnector(connection: PropertyValues, name: String): Try[DatastorageConnector] = {
    InfluxdbClient
      .connect(connection)
      .map(new InfluxdbConnector(connection, configuration, _))
  }

  /**
   * The three capability flags are not set here: SourceConnectorConfiguration works them out from
   * the InfluxdbConnector type. Only the dataset item code is declared as supported.
   */
  val configuration: SourceConnectorConfiguration = SourceConnectorConfiguration(
    id = connectorId,
    form = SourcePropertyForm(
      UUID.fromString("8e370259-6739-41f0-8064-da3a66a695b5"),
      connectorId.name,
      Vector(
        SourceSection("Connection", Vector(Url)),
        SourceSection("Authentication", Vector(User, Password)),
        SourceSection("Options", Vector(MeasurementPartitionPattern))
      )
    ),
    technicalMetadata = Vector(
      Database,
      Measurement
    ),
    datasetType = DatasetType,
    canCollectFingerprint = SourceConnectorConfiguration.canCollectFingerprint[InfluxdbConnector],
    hasInventory = SourceConnectorConfiguration.hasInventory[InfluxdbConnector],
    canSynchronize = SourceConnectorConfiguration.canSynchronize[InfluxdbConnector],
    supportedItemCodes = List(ItemCode.datasetCode.code)
  )
}

object InfluxdbConnectorFactory {

  /**
   * This name is also used as the form's title in configuration.
   */
  val connectorId: ConnectorId = ConnectorId("InfluxDB")

  /**
   * private[influxdb] limits these definitions to this package. Url is the only property built
   * with requiredString.
   */
  private[influxdb] val Url: StringSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.requiredString(
      UUID.fromString("e044c842-24be-4021-8d79-792e1cf91cca"),
      ConfigPropertyKey("connection.url"),
      "InfluxDB URL"
    )

  private[influxdb] val User: StringSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.string(
      UUID.fromString("3e298839-cd98-418c-bb9a-6fe20a0e541a"),
      ConfigPropertyKey("connection.username"),
      "User"
    )

  private[influxdb] val Password: PasswordSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.password(
      UUID.fromString("d8c9d3d6-a940-4a3d-9b5c-c7e2c58e66a4"),
      ConfigPropertyKey("connection.password"),
      "Password"
    )

  /**
   * Its label asks users for space-separated regular expressions.
   */
  private[influxdb] val MeasurementPartitionPattern: StringSourceConnectionConfigurationProperty =
    SourceConnectionConfigurationProperty.string(
      UUID.fromString("7dd26f1c-ffe8-419d-8f47-445e6d36b5e5"),
      ConfigPropertyKey("inventory.measurement_partition.pattern"),
      "Measurement Partition Pattern (space separated list of regex)"
    )

  /**
   * Database and Measurement are the two required entries listed as the configuration's
   * technicalMetadata.
   */
  private[influxdb] val Database: StringSourceTechnicalMetadata =
    SourceTechnicalMetadata.requiredString(UUID.fromString("484df76d-bc1e-464f-a579-9637739d9b75"), "Database")

  private[influxdb] val Measurement: StringSourceTechnicalMetadata =
    SourceTechnicalMetadata.requiredString(UUID.fromString("9de493c0-49ad-43d9-b4b6-9c18d01c29da"), "Measurement")
}
