// Stand-in for the host platform's connector SDK: only what the plug-in calls.
package almero.connector.spi

import almero.connector.source._
import org.pf4j.ExtensionPoint

import scala.reflect.ClassTag
import scala.util.Try

trait DatastorageConnector extends AutoCloseable {
  def inventory(): Try[Iterator[SourcePath]]
}

trait DatasetCollect {
  def extractItems(path: ZeePath): Try[Iterable[SourceItem]]
}

/** Capabilities a connector declares by mixing them in. */
trait FingerprintCollect
trait InventoryBrowse
trait Synchronize

trait DatastorageConnectorFactory extends ExtensionPoint {
  def newConnector(connection: PropertyValues, name: String): Try[DatastorageConnector]
  def configuration: SourceConnectorConfiguration
}

final case class SourceConnectorConfiguration(
    id: ConnectorId,
    form: SourcePropertyForm,
    technicalMetadata: Seq[SourceProperty],
    datasetType: DatasetType.type,
    canCollectFingerprint: Boolean,
    hasInventory: Boolean,
    canSynchronize: Boolean,
    supportedItemCodes: Seq[String]
)

object SourceConnectorConfiguration {
  private def mixesIn[T](capability: Class[_])(implicit connector: ClassTag[T]): Boolean =
    capability.isAssignableFrom(connector.runtimeClass)

  def canCollectFingerprint[T: ClassTag]: Boolean = mixesIn[T](classOf[FingerprintCollect])
  def hasInventory[T: ClassTag]: Boolean = mixesIn[T](classOf[InventoryBrowse])
  def canSynchronize[T: ClassTag]: Boolean = mixesIn[T](classOf[Synchronize])
}

final case class ItemCode(code: String)

object ItemCode {
  val datasetCode: ItemCode = ItemCode("dataset")
}
