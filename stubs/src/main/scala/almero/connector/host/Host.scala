// Stand-in for the host platform: loads the plug-ins with pf4j, fills each connector's form from
// key=value arguments, and prints what inventory() and extractItems(path) give.
package almero.connector.host

import java.nio.file.Paths

import almero.connector.source.{PropertyValues, SourceDataset, ZeePath}
import almero.connector.spi.{DatasetCollect, DatastorageConnectorFactory}
import org.pf4j.DefaultPluginManager

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success}

object Host {

  def main(args: Array[String]): Unit = {
    if (args.isEmpty) {
      System.err.println("usage: <plugins folder> [key=value ...]")
      sys.exit(2)
    }
    val settings = args.tail.map { arg =>
      val (key, value) = arg.span(_ != '=')
      key -> value.drop(1)
    }.toMap
    val manager = new DefaultPluginManager(Paths.get(args.head))
    manager.loadPlugins()
    manager.startPlugins()
    manager.getStartedPlugins.asScala.foreach { plugin =>
      println(s"plugin ${plugin.getPluginId} started: ${plugin.getPlugin.getClass.getName}")
    }
    val ok = manager.getExtensions(classOf[DatastorageConnectorFactory]).asScala.forall(run(_, settings))
    manager.stopPlugins()
    if (!ok) sys.exit(1)
  }

  /** Returns false when a setting matches no property of the form. */
  private def run(factory: DatastorageConnectorFactory, settings: Map[String, String]): Boolean = {
    val configuration = factory.configuration
    println(s"connector ${configuration.id.name}")
    configuration.form.sections.foreach { section =>
      println(s"  section ${section.name}")
      section.properties.foreach { p =>
        println(s"    ${p.propertyKey.key}: ${p.label}${if (p.required) " (required)" else ""}")
      }
    }
    println(s"  technical metadata: ${configuration.technicalMetadata.map(_.label).mkString(", ")}")
    println(s"  canCollectFingerprint=${configuration.canCollectFingerprint} hasInventory=${configuration.hasInventory}" +
      s" canSynchronize=${configuration.canSynchronize}")

    val properties = configuration.form.sections.flatMap(_.properties)
    val unknown = settings.keySet -- properties.map(_.propertyKey.key)
    if (unknown.nonEmpty) {
      println(s"unknown setting: ${unknown.mkString(", ")}")
      return false
    }
    val values = PropertyValues.fromStringMap(properties.flatMap(p => settings.get(p.propertyKey.key).map(p -> _)).toMap)
    factory.newConnector(values, configuration.id.name) match {
      case Failure(e) => println(s"newConnector failed: ${e.getMessage}")
      case Success(connector) =>
        try {
          connector.inventory() match {
            case Failure(e) => println(s"inventory failed: ${e.getMessage}")
            case Success(paths) =>
              paths.foreach { sourcePath =>
                println(sourcePath)
                connector match {
                  case collect: DatasetCollect => printItems(collect, sourcePath.path)
                  case _ =>
                }
              }
          }
        } finally connector.close()
    }
    true
  }

  private def printItems(collect: DatasetCollect, path: ZeePath): Unit =
    collect.extractItems(path) match {
      case Failure(e) => println(s"  extractItems failed: ${e.getMessage}")
      case Success(items) =>
        items.foreach { case dataset: SourceDataset =>
          println(s"  dataset ${dataset.name.value} (key ${dataset.keyColumns.mkString(", ")})")
          dataset.fields.sortBy(_.ordinalPosition).foreach { f =>
            println(s"    ${f.ordinalPosition} ${f.name.value}: ${f.dataType} (${f.nativeType})")
          }
          val properties = dataset.properties.values.map { case (p, v) => s"${p.label}=$v" }
          println(s"    properties: ${properties.mkString(", ")}")
        }
    }
}
