// Stand-in for the host platform's connector SDK: only what the plug-in calls.
package almero.connector.source

import java.util.UUID

import almero.connector.InvalidPathException
import almero.connector.config.ConfigPropertyKey
import almero.connector.source.datatype.DataType

import scala.util.{Failure, Success, Try}

final case class ZeePathPart(value: String)

final case class ZeePath(parts: Seq[ZeePathPart]) {
  def child(name: String): ZeePath = ZeePath(parts :+ ZeePathPart(name))

  override def toString: String = parts.map(_.value).mkString("/", "/", "")
}

object ZeePath {
  def from(path: String): Try[ZeePath] =
    if (path.startsWith("/")) Success(ZeePath(path.split('/').toVector.filter(_.nonEmpty).map(ZeePathPart(_))))
    else Failure(new IllegalArgumentException(s"'$path' is not an absolute path"))
}

/** A path that the inventory gives: never the root. */
final class SourcePath private (val path: ZeePath) {
  override def toString: String = path.toString
}

object SourcePath {
  def apply(path: ZeePath): Try[SourcePath] =
    if (path.parts.isEmpty) Failure(new InvalidPathException(path, "the root is not a source path"))
    else Success(new SourcePath(path))
}

final case class SourceItemName(value: String)

sealed trait SourceItem

final case class SourceDataset(
    name: SourceItemName,
    path: ZeePath,
    fields: Seq[SourceField],
    properties: PropertyValues,
    keyColumns: Seq[String],
    description: Option[String]
) extends SourceItem

final case class SourceField(
    key: String,
    name: SourceItemName,
    dataType: DataType,
    nativeType: String,
    ordinalPosition: Int,
    nullable: Boolean,
    unique: Boolean
)

object SourceField {
  def useNameAndTypeAsKey(
      sourceItemName: SourceItemName,
      dataType: DataType,
      nativeType: String,
      ordinalPosition: Int,
      nullable: Boolean,
      unique: Boolean
  ): SourceField =
    SourceField(s"${sourceItemName.value}:$dataType", sourceItemName, dataType, nativeType, ordinalPosition, nullable, unique)
}

/** A connection property or a technical metadata entry: what PropertyValues hold values of. */
sealed trait SourceProperty {
  def uuid: UUID
  def label: String
  def required: Boolean
}

sealed trait SourceConnectionConfigurationProperty extends SourceProperty {
  def propertyKey: ConfigPropertyKey
}

final case class StringSourceConnectionConfigurationProperty(uuid: UUID, propertyKey: ConfigPropertyKey, label: String, required: Boolean)
  extends SourceConnectionConfigurationProperty

final case class PasswordSourceConnectionConfigurationProperty(uuid: UUID, propertyKey: ConfigPropertyKey, label: String)
  extends SourceConnectionConfigurationProperty {
  val required = false
}

object SourceConnectionConfigurationProperty {
  def string(uuid: UUID, key: ConfigPropertyKey, label: String): StringSourceConnectionConfigurationProperty =
    StringSourceConnectionConfigurationProperty(uuid, key, label, required = false)

  def requiredString(uuid: UUID, key: ConfigPropertyKey, label: String): StringSourceConnectionConfigurationProperty =
    StringSourceConnectionConfigurationProperty(uuid, key, label, required = true)

  def password(uuid: UUID, key: ConfigPropertyKey, label: String): PasswordSourceConnectionConfigurationProperty =
    PasswordSourceConnectionConfigurationProperty(uuid, key, label)
}

final case class StringSourceTechnicalMetadata(uuid: UUID, label: String, required: Boolean) extends SourceProperty

object SourceTechnicalMetadata {
  def requiredString(uuid: UUID, label: String): StringSourceTechnicalMetadata =
    StringSourceTechnicalMetadata(uuid, label, required = true)
}

final case class PropertyValues(values: Map[SourceProperty, String]) {
  /** An empty value counts as absent. */
  def apply(property: SourceProperty): Option[String] = values.get(property).filter(_.nonEmpty)
}

object PropertyValues {
  def fromStringMap[P <: SourceProperty](values: Map[P, String]): PropertyValues =
    PropertyValues(values.toMap[SourceProperty, String])
}

final case class SourceSection(name: String, properties: Seq[SourceConnectionConfigurationProperty])

final case class SourcePropertyForm(uuid: UUID, name: String, sections: Seq[SourceSection])

final case class ConnectorId(name: String)

case object DatasetType
