package altair.dnn.convert.new_vis_graph

import altair.dnn.common.tensor.TensorDesc
import altair.dnn.common.model.layers.Layer

object LayerProps {

  /**
   * One member per input port, keyed by its tid (e.g. "conv:in0"), then one per output port, keyed
   * by its tensor id (e.g. "conv"), the id the allocation data uses. Each value gives the shape as
   * "8x8x3" and the qtype as "float", "int8" or "uint16". An Fln's ports stand for its inner
   * layers' ports and carry their keys, so a port listed for both has the same member twice.
   */
  def getLayerProps(layer: Layer): List[String] =
    layer.inputs.toList.map(in => member(in.tid, in.tensorDesc)) :::
      layer.outputs.toList.map(out => member(out.tensorId, out.tensorDesc))

  private def member(key: String, td: TensorDesc): String = {
    val q = td.qtype
    val qtype = if (q.isFloat) "float" else s"${if (q.isSigned()) "int" else "uint"}${q.nbits}"
    s""""$key": {"shape": "${td.shape.mkString("x")}", "qtype": "$qtype"}"""
  }
}
