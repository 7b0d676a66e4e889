/*
 * Fuses a matched Sigmoid-then-Mul pair of layers into one Swish layer. generateReplacement checks
 * the pair's boundary edges, then returns either a one-node implant wired to the same source and
 * consumers, or the match unchanged.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{Layer, Mul, Sigmoid, Swish}
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph.{Edge, Graph, GraphBuilder, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher

/** Attempts to replace `sigmoid(x) * x` with `Swish(x)`.
  *
  * @group Replacers
  * */
case class SigmoidMulReplacer() extends LayerGraphReplacer {
  override val msg: String = "SigmoidMul -> Swish"

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
    override val matcher: Graph[Matcher[Layer]] =
      GraphBuilder(new SigmoidMatcher(0), new MulMatcher(1))

    override def generateReplacement(
        found: GraphImplant[Layer]
    ): GraphImplant[Layer] = {
      val (sig, mul) =
        // Topological order puts the sigmoid before the mul that consumes it, so the pair
        // destructures in that order.
        convert2[Sigmoid, Mul](found.subGraph.topoSort)

      val inEdges = found.inEdges.collect({ case a: LayerEdge => a })
      val outEdges = found.outEdges.collect({ case a: LayerEdge => a })
      // Both inputs of the pair must come from the same source output
      val inEdgesGood = (inEdges.size == 2) && {
        val out = inEdges.head.layerSourceOut
        val out2 = inEdges.last.layerSourceOut

        out == out2
      }
      // A consumer reading the sigmoid output outside the pair would otherwise lose its input.
      val outEdgesGood = outEdges.forall(e => e.layerSourceOut == mul.output)

      if (inEdgesGood && outEdgesGood) {

        val swish = Swish(
          s"${mul.id}_smr",
          0.0,
          IndexedSeq(inEdges.head.layerSourceOut.tensorDesc),
          mul.outTensorInfo,
          Some(mul.breadcrumbs)
        )

        type GEL = Edge[Layer]
        val newInEdges: List[GEL] = List(LayerEdge(inEdges.head.layerSourceOut -> swish.input))

        val newOutEdges: List[GEL] = found.outEdges
          .collect({ case a: LayerEdge => a })
          .map(outEdge => LayerEdge(swish.output -> outEdge.layerTargetIn))

        new GraphImplant[Layer](
          SingletonGraph(swish),
          newInEdges,
          newOutEdges
        )
      } else {
        // The graph is left as it was.
        found
      }
    }
  }

}
