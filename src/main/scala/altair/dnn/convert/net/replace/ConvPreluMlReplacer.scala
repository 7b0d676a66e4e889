/*
 * Rewrites a float convolution (a Conv2D, or a Conv2DTranspose flagged replacedByConv2D) that
 * feeds a PReLU so that the convolution gets a new signed output type. The replacer matches that
 * two-layer chain and reads the PReLU alpha from the Const layer feeding it. From alpha it derives
 * a power-of-two factor that scales the PReLU output's scml values. It then clones the convolution
 * with the new output info. Edges into or out of the old convolution are redirected to the clone,
 * and the PReLU is kept, now fed by the clone.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.QtypeScala._
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.LayerEdge
import altair.dnn.common.tensor.TensorOutInfo
import altair.graph
import altair.graph.lib.graph.{Graph, GraphBuilder, GraphImplant, GraphReplacer}
import altair.graph.lib.matcher.Matcher
import uni_extensions.common.QtypeSignedness.QtypeSigned

case class ConvPreluMlReplacer() extends LayerGraphReplacer {
  override val msg = "conv prelu mls replaced"

  override val graphReplacer: graph.lib.graph.GraphReplacer[Layer] = new GraphReplacer[Layer] {
    private val conv2DNonQuantizedMatcher = new Matcher[Layer] {
      override def matches[B <: Layer](m: B): Boolean = {
        m match {
          // Only float outputs match, so already quantized convolutions are left alone.
          case x: Conv2D if x.outTensorInfo.head.qtype.isFloat =>
            true

          case x: Conv2DTranspose =>
            x.outTensorInfo.head.qtype.isFloat && x.replacedByConv2D

          case _ => false
        }
      }
    }

    override val matcher: Graph[Matcher[Layer]] = GraphBuilder(
      conv2DNonQuantizedMatcher, new PreluMatcher(0)
    )

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      val l = found.subGraph.topoSort
      val (conv2D, prelu) = convert2[Conv2D, Prelu](l)

      // Calling head throws if no incoming edge targets the PReLU alpha, so the match requires
      // alpha to come from outside the matched pair.
      val alphaEdgeToPrelu = found.inEdges
        .collect { case e: LayerEdge => e }
        .filter(_.layerTargetIn == prelu.alpha)
        .head

      val alphaConst = alphaEdgeToPrelu.layerSourceOut.layer.asInstanceOf[Const]
      // Only the first element of the alpha tensor is used.
      val alphaVal = alphaConst.tensor.data.head

      // smallest power of two not below 1 / alpha, clamped to [1, 64] (64 for a zero alpha)
      val alphaPower = if (alphaVal != 0) {
        // For example, alpha 0.1 gives 1/0.1 = 10, log2 ≈ 3.32, ceil 4, so 16. A negative alpha
        // gives NaN, toInt turns it into 0, and the clamp then makes it 1.
        val alphaExponent = scala.math.ceil(scala.math.log(1 / alphaVal) / scala.math.log(2))
        scala.math.pow(2, alphaExponent).toInt
      } else 64

      val mulFactor = scala.math.min(scala.math.max(1, alphaPower), 64)
      val newConvMLs = scml(prelu.output.qtype).map(_ * mulFactor)

      val newConv2DOutTensorInfo = IndexedSeq(
        TensorOutInfo(
          xtype(QtypeSigned, newConvMLs, prelu.output.qtype.mlAxis, 16),
          conv2D.outTensorInfo.head.semantics
        )
      )

      val newConv2D = conv2D.clone(
        overrideOutputs = newConv2DOutTensorInfo
      )

      // The clone keeps conv2D's inputs and outputs by index, so edge rewiring can reuse the
      // indices of the old edges.
      val convToPrelu = LayerEdge((newConv2D.output, prelu.input))

      val newInEdges =
        found.inEdges
          .collect { case e: LayerEdge => e }
          .map { inEdge =>
            val layer = inEdge.layerTargetIn.layer
            layer == conv2D match {
              case true =>
                LayerEdge((inEdge.layerSourceOut, newConv2D.inputs(inEdge.layerTargetIn.index)))
              case false => inEdge
            }

          }

      val newOutEdges =
        found.outEdges
          .collect { case e: LayerEdge => e }
          .map { outEdge =>
            val layer = outEdge.layerSourceOut.layer
            layer == conv2D match {
              case true =>
                LayerEdge((newConv2D.outputs(outEdge.layerSourceOut.index), outEdge.layerTargetIn))
              case false => outEdge
            }
          }

      // The replacement subgraph holds only the clone-to-PReLU edge. The boundary edges carry
      // everything else.
      GraphImplant[Layer](
        Graph(List(convToPrelu)),
        newInEdges,
        newOutEdges
      )
    }
  }
}
