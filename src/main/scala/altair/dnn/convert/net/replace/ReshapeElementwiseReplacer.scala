package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{ElementwiseLayer, Layer, Reshape}
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph.{Graph, GraphBuilder, GraphImplant, GraphReplacer}
import altair.graph.lib.matcher.Matcher

case class ReshapeElementwiseReplacer() extends LayerGraphReplacer {

  override val msg: String = "reshape -> elementwise -> reshape => elementwise -> reshape -> reshape"
  override val recursiveReplacer: Boolean = true

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {

    // matches any elementwise layer
    private val elementwiseLayer: Matcher[Layer] = new Matcher[Layer]{
      override def matches[B <: Layer](m: B): Boolean = m.isInstanceOf[ElementwiseLayer]
    }

    override val matcher: Graph[Matcher[Layer]] = GraphBuilder[Matcher[Layer]](
      new ReshapeMatcher(0),
      elementwiseLayer,
      new ReshapeMatcher(2)
    )

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      // The destructuring below relies on the topological order of the chain being reshape 1,
      // elementwise, reshape 2.
      val nodes = found.subGraph.topoSort
      val (re1, elementwise, re2) = convert3[Reshape, Layer with ElementwiseLayer, Reshape](nodes)
      // only layer edges are considered
      val inEdges = found.inEdges.collect { case e: LayerEdge => e }

      val elementwiseInEdges = inEdges
        .collect { case e: LayerEdge => e }
        // get all in edges to the elementwise layer
        .filter(e => e.target.t == elementwise)

      // we can only handle the simple case where the elementwise layer has only one non constant input
      if (inEdges.size - elementwiseInEdges.size != 1 || found.outEdges.exists(e => e.source.t != re2)) {
        // Proceed only if exactly one in-edge targets something other than the elementwise layer
        // (the single input of reshape 1), and every out-edge leaves reshape 2. Otherwise the
        // match is returned unchanged, so the graph is left as is.
        return found
      }

      // the input slots of elementwise that reshape 1 feeds
      val re1Slots = found.subGraph.edges.collect { case e: LayerEdge if e.source.t == re1 => e.layerTargetIn.index }
      // create a new first layer using the layer description of elementwise but the input shape of reshape 1
      val newFirstLayer = elementwise.clone(
        elementwise.inTensorDescs.indices.map(i => if (re1Slots.contains(i)) re1.inTensorDescs.head else elementwise.inTensorDescs(i))
      )
      // create a new second layer using the layer description of reshape 1 but the output shape of elementwise
      val newSecondLayer = re1.clone(newFirstLayer.outTensorDescs, elementwise.outTensorInfo)

      val newInEdges = inEdges.flatMap(e => {
        e.target.t match {
          case _ if e.target.t == re1 =>
            // The former input of reshape 1 feeds the slots reshape 1 fed, matching the input shape
            // cloned above.
            re1Slots.map(i => LayerEdge((e.layerSourceOut, newFirstLayer.inputs(i))))
          case _ if e.target.t == elementwise =>
            // Other inputs keep their slot index.
            List(LayerEdge((e.layerSourceOut, newFirstLayer.inputs(e.layerTargetIn.index))))
          case _ =>
            // this should never happen
            throw new RuntimeException("unexpected in edge to third layer")
        }
      })

      // build the second reshape -> output edge
      val r1ToR2 = LayerEdge((newSecondLayer.output, re2.input))
      // build the elementwise -> first reshape edge
      val firstToSecond = LayerEdge((newFirstLayer.output, newSecondLayer.input))
      val internalEdges = List(r1ToR2, firstToSecond)

      val replacedGraph = Graph(internalEdges)

      // Reshape 2 is reused, so the original out-edges still have a valid source.
      new GraphImplant(replacedGraph, newInEdges, found.outEdges)
    }
  }
}
