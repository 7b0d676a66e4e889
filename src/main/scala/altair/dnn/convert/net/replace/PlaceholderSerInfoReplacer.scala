package altair.dnn.convert.net.replace

import java.util

import altair.dnn.common.model.layers.{Layer, Placeholder}
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph.{SingletonGraph, _}
import altair.graph.lib.matcher.Matcher
import uni_extensions.common.FeSerializationInfo

import scala.jdk.CollectionConverters._

object PlaceholderSerInfoReplacer {

  /**
    * Create placeholder serialization replacer from java Map.
    *
    * @param placeholdersSerInfo Java map of serialization info.
    * @return PlaceholderSerInfoReplacer
    */
  def apply(placeholdersSerInfo: util.Map[String, FeSerializationInfo]): PlaceholderSerInfoReplacer =
    // toMap copies the wrapped Java map into an immutable Scala map, so later changes to the Java
    // map are not seen by this replacer.
    PlaceholderSerInfoReplacer(placeholdersSerInfo.asScala.toMap)
}

/**
  * GraphReplacer that replaces placeholder nodes in model graph with
  * FeSerializationInfo from the associated FE placeholder.
  */
case class PlaceholderSerInfoReplacer(placeholdersSerInfo: Map[String, FeSerializationInfo])
    extends LayerGraphReplacer
    with Serializable {

  override val msg: String = "Placeholder FeSerializationInfo"

  override val layerOutEqualityMethod: LayerOutEqualityMethod = DIFFERENT

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {

    /**
      * Match if layer is an instance of Placeholder.
      */
    private val PlaceHolderMatcher = new Matcher[Layer] {
      override def matches[B <: Layer](m: B): Boolean =
        m match {
          case _: Placeholder => true
          case _              => false
        }
    }

    /**
      * Match Placeholder in model graph, using above matcher.
      */
    override val matcher: Graph[Matcher[Layer]] =
      SingletonGraph(PlaceHolderMatcher)

    /**
      * Produces a new Placeholder layer if FeSerializationInfo is contained in placeholdersSerInfo variable.
      * Otherwise, just returns original layer.
      * @param found GraphImplant found with above matcher.
      * @return New GraphImplant with above changes.
      */
    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      // The replacement below is built with no in-edges, so any in-edge here would be silently
      // dropped; a placeholder is expected to be a graph input.
      require(found.inEdges.isEmpty, "Error: Placeholder Contains InEdges")
      // The matcher is a single node, so the subgraph holds exactly the matched Placeholder.
      val p       = found.subGraph.nodes.head.t.asInstanceOf[Placeholder]
      // A single entry with a null or empty key applies to every placeholder
      val serInfo = if (placeholdersSerInfo.size == 1 && (placeholdersSerInfo.head._1 == null || placeholdersSerInfo.head._1 == "")) {
        placeholdersSerInfo.head._2
      } else {
        // An id with no entry gets empty info, which leaves that layer untouched.
        placeholdersSerInfo.getOrElse(p.id, FeSerializationInfo.empty)
      }
      if (serInfo.isEmpty) {
        found
      } else {
        val newPh =
          new Placeholder(p.id, p.payload, p.axisConvention, p.ordinal, p.shape, serInfo, p.inTensorDescs, p.outTensorInfo)

        val newOutEdges = found.outEdges
          .collect { case e: LayerEdge => new LayerEdge(newPh.outputs(e.layerSourceOut.index), e.layerTargetIn) }
        new GraphImplant[Layer](SingletonGraph(newPh), List(), newOutEdges)
      }
    }
  }
}
