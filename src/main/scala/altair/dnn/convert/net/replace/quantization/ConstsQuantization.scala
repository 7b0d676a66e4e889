/*
 * Quantizes every single-output float constant that has no recurrent values into a new constant,
 * leaves all other layers as they are, and rebuilds the net around the result. Method, axis, bit
 * widths and threshold symmetry come from the layer inputs the constant feeds, and all of those
 * inputs must agree on them.
 */
package altair.dnn.convert.net.replace.quantization

import altair.dnn.common.loader.PlainTensor
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.common.tensor.TensorOutInfo
import altair.dnn.common.util.QuantJsonUtils.{Axis, Method}
import altair.dnn.common.util.QuantUtils
import altair.dnn.convert.net.replace.LayerReplacer
import altair.graph.lib.graph.GraphLike

case class ConstsQuantization() extends LayerReplacer {

  override def replace(net: LayerNet): LayerNet =
    LayerNet(
      net.name,
      quantizeConsts(net.layerGraph),
      net.axisConvention,
      net.networkId,
      net.metadata
    ).refresh()

  private def quantizeConsts(graph: GraphLike[Layer]): GraphLike[Layer] = {
    // Builds a map from each layer to its replacement, visiting layers in topological order.
    // Layers that are not changed map to themselves, so mapNodes can rewrite every node with one
    // lookup.
    val oldToNewMap: Map[Layer, Layer] = graph
      .topoSortDfs()
      .foldLeft(Map[Layer, Layer]())((acc, elem) => {
        val tuple = elem.t match {
          case c: Const =>
            require(
              c.outTensorInfo.size == 1,
              "Quantize const only works for consts with 1 output")
            (c.recurrentValuesOpt: @unchecked) match {
              case None =>
                if (c.qtype.isFloat) {
                  // The layout comes from the first LayerEdge leaving the constant, and edges of
                  // other kinds are skipped. The constant must have at least one such edge, or
                  // head throws.
                  val targetEdge = graph
                    .outEdges(elem)
                    .collect { case e: LayerEdge => e }
                    .head

                  val constLayout =
                    DataFormatScala.getConstLayout(targetEdge)
                  val qTensor = QuantUtils.quantizeConst(
                    c,
                    getMethod(graph, c),
                    getAxis(graph, c),
                    getNbits(graph, c),
                    isThresholdSymmetric(graph, c),
                    constLayout
                  )
                  // The new constant keeps the old id, shape and output semantics. Its qtype comes
                  // from the quantized tensor, and it has no recurrent values.
                  val qtype = qTensor.qtype
                  val newOutTensorInfo =
                    IndexedSeq(new TensorOutInfo(qtype, c.outTensorInfo(0).semantics))
                  val newConst = Const(
                    c.id,
                    new PlainTensor(qTensor),
                    c.shape,
                    qtype,
                    newOutTensorInfo,
                    None
                  )
                  c -> newConst
                } else { c -> c }
              case _ =>
                elem.t -> elem.t
            }
          case _ => elem.t -> elem.t
        }
        acc + tuple
      })
    LayerNet.mapNodes(graph, oldToNewMap)
  }

  def getMethod(graph: GraphLike[Layer], const: Const): Method = {
    getConstRule(graph, const)(QuantUtils.layerIn2Method)
  }

  def getAxis(graph: GraphLike[Layer], const: Const): Axis = {
    getConstRule(graph, const)(QuantUtils.layerIn2Axis)
  }

  def getNbits(graph: GraphLike[Layer], const: Const): List[Int] = {
    getConstRule(graph, const)(QuantUtils.layerIn2Nbits)
  }

  def isThresholdSymmetric(graph: GraphLike[Layer], const: Const): Boolean = {
    getConstRule(graph, const)(QuantUtils.layerIn2SymmetricThreshold)
  }

  /**
   * Reads one rule from each layer input fed by the constant's output and returns the first one.
   * The assertion requires every user to give an equal rule, so a shared constant gets a single
   * quantization.
   */
  def getConstRule[A](graph: GraphLike[Layer], const: Const)(li2Rule: LayerIn => A): A = {
    val layerIns = QuantUtils.getNeighborsInput(graph, const.output)
    val values = layerIns.map(li2Rule)
    assert(
      values.forall(_ == values.head),
      s"Const $const is used by several layers with different rules: $values"
    )
    values.head
  }
}
