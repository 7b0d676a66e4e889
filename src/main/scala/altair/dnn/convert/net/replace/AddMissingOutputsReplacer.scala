package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{DevNull, Layer}
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph.{Graph, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher

case class AddMissingOutputsReplacer() extends LayerGraphReplacer {
  override val msg: String = "add missing output"
  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
    override val matcher: Graph[Matcher[Layer]] = SingletonGraph(multiOutputLayer())

    private def multiOutputLayer(): Matcher[Layer] = new Matcher[Layer] {
      // Only layers with two or more outputs match; a single-output layer needs no fake sink.
      override def matches[B <: Layer](m: B): Boolean = m.outputs.length > 1
    }

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      // The matcher is a singleton graph, so its only node is the matched layer.
      val layer = found.subGraph.nodes.head.t
      val layerOutEdgesSet =
        found.outEdges.collect { case x: LayerEdge => x }.map(e => e.layerSourceOut).toSet
      // If every output already feeds an edge, the match is returned unchanged.
      if (layer.outputs.forall(layerOutEdgesSet.contains(_))) {
        found
      } else {
        // get a list of layerOuts and layerOuts.indexes that have edges
        val layerOutsWithEdges = found.outEdges
          .collect { case e: LayerEdge => e }
          .map(e => e.layerSourceOut)
          .distinct
        // Outputs are compared by index, so several edges from one output count once.
        val outsIndexesWithEdges = layerOutsWithEdges.map(_.index)
        // get a list of indexes of out-layers with no outgoing edges
        val indexesWithoutEdges = layer.outputs.map(_.index).diff(outsIndexesWithEdges)
        // add outputs with devnull layers and create edges
        val edgesToFakeOutputs = indexesWithoutEdges.map { i =>
          // add DevNull layers for output with missing edges
          val devNullId = s"FakeOutput_${i}_of_${layer.id}"
          val output = new DevNull(devNullId, reshapeInput = false, IndexedSeq(layer.outputs(i).tensorDesc))
          // connect found layer to DevNull layer
          new LayerEdge(layer.outputs(i), output.inputs(0))
        }.toList
        // create a graph with edges to fake outputs
        val g = Graph[Layer](edgesToFakeOutputs)
        // return with found in- and outedges
        new GraphImplant(g, found.inEdges, found.outEdges)
      }
    }
  }
}
