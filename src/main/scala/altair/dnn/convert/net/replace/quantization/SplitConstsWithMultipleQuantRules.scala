/*
 * Groups the outgoing edges of a shared constant by the quantization rule of each target input, so
 * the constant can be split into one copy per rule.
 */
package altair.dnn.convert.net.replace.quantization

import altair.dnn.common.model.layers.{Const, Layer}
import altair.dnn.common.model.net.LayerEdge
import altair.dnn.common.util.QuantUtils
import altair.dnn.convert.net.replace.ConstSplitter
import altair.graph.lib.graph.{Edge, GraphLike, Node}

case class SplitConstsWithMultipleQuantRules() extends ConstSplitter {

  override def groupEdgesBySharing(
      const: Const,
      graph: GraphLike[Layer]): Map[String, List[Edge[Layer]]] = {
    val outEdges = graph.outEdges(new Node(const))
    require(
      outEdges.size > 1,
      s"Const Sharing Replacer called erroneously " +
        s"on const node ${const.id} which is not shared"
    )

    // The key is the string form of the axis, bit-widths and method triple. Edges with equal keys
    // share a copy, and each edge must be a LayerEdge.
    outEdges
      .groupBy(e => {
        val li = e.asInstanceOf[LayerEdge].layerTargetIn
        (
          QuantUtils.layerIn2Axis(li),
          QuantUtils.layerIn2Nbits(li),
          QuantUtils.layerIn2Method(li)
        ).toString
      })
  }
}
