package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph.{Graph, GraphBuilder, GraphImplant, GraphReplacer}
import altair.graph.lib.matcher.Matcher

case class MatmulReshapeActivationReplacer() extends LayerGraphReplacer {

  override val msg: String =
    "Matmul/Conv2d -> reshape/identity -> activation => Matmul/Conv2d -> Activation -> Reshape/Identity"

  override val recursiveReplacer: Boolean = true

  override val graphReplacer = new GraphReplacer[Layer] {

    private val firstLayer = new Matcher[Layer] {

      override def matches[B <: Layer](m: B): Boolean = {
        m match {
          case _: MatMulBias => true
          case _             => false
        }
      }

    }

    private val secondLayer = new Matcher[Layer] {

      override def matches[B <: Layer](m: B): Boolean = {
        m match {
          case _: Reshape => true
          case _          => false
        }
      }
    }

    private val thirdLayer = new Matcher[Layer] {

      override def matches[B <: Layer](m: B): Boolean = {
        m match {
          case _: Sigmoid              => true
          case _: HardSigmoid          => true
          case _: Swish                => true
          case _: HardSwish            => true
          case _: Tanh                 => true
          case _: Sin                  => true
          case _: Cos                  => true
          case _: ReluX                => true
          case _: Relu                 => true
          case _: altair.dnn.common.model.layers.Gelu => true
          case _                       => false
        }
      }
    }

    override val matcher: Graph[Matcher[Layer]] = GraphBuilder(firstLayer, secondLayer, thirdLayer)

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      // topoSort of the matched chain yields the layers in chain order: MatMulBias, Reshape, then
      // the activation.
      val (firstLayer, secondLayer, thirdLayer) = convert3[Layer, Layer, Layer](found.subGraph.topoSort())
      // inEdges may go to the first or third layer, but an edge to the second layer is illegal
      val inEdges        = found.inEdges.collect({ case l: LayerEdge => l })
      val illegalInEdges = inEdges.filter(_.target.t == secondLayer)
      require(illegalInEdges.isEmpty, s"did not expect inEdges to second Layer in chain but got $illegalInEdges")
      // The reshape's own output is gone after the move, so a reshape that also feeds a layer
      // outside the chain is left as it is.
      if (found.outEdges.exists(_.source.t == secondLayer)) return found
      // create new layers
      val newSecondInputs    = firstLayer.outTensorDescs.take(1) ++ thirdLayer.inTensorDescs.drop(1)
      // The moved activation sits inside the chain now, so it is marked as neither head nor tail.
      val newSecond          = thirdLayer.clone(newSecondInputs, breadcrumbs = Some(Breadcrumbs(thirdLayer.id, false, false)))
      val newSecondOutputs   = newSecond.outTensorDescs.take(1)
      val thirdOutTensorInfo = thirdLayer.outTensorInfo.take(1)
      val newThird =
        // The reshape takes over the activation's output tensor info and breadcrumbs, so consumers
        // downstream see the same final output as before.
        secondLayer.clone(newSecondOutputs, thirdOutTensorInfo, breadcrumbs = Some(thirdLayer.breadcrumbs))
      // build new internal edges
      val firstToNewSecond    = LayerEdge(firstLayer.output -> newSecond.input)
      val newSecondToNewThird = LayerEdge(newSecond.output -> newThird.input)
      // build new in/out edges
      val newInEdges = inEdges.map({ e =>
        val layer = e.target.t
        layer match {
          // The MatMulBias layer is reused, not cloned, so its in-edges stay unchanged.
          case `firstLayer` => e
          // Because the extra inputs keep their positions, an edge into the old activation goes to
          // the same input index on the clone.
          case `thirdLayer` => LayerEdge(e.layerSourceOut, newSecond.inputs(e.layerTargetIn.index))
          case _            => throw new RuntimeException("unexpected in edge to second layer")
        }
      })
      val newOutEdges = found.outEdges
        .collect({ case l: LayerEdge => l })
        .map({ e =>
          // The MatMulBias layer is reused, so its own out-edges stay; every other out-edge is
          // given the new reshape as its source.
          if (e.source.t == firstLayer) e else LayerEdge(newThird.output, e.layerTargetIn)
        })

      GraphImplant(Graph(List(firstToNewSecond, newSecondToNewThird)), newInEdges, newOutEdges)
    }
  }
}
