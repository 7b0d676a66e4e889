package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{Layer, Rsqrt, Sqrt}
import altair.dnn.common.model.net.LayerNet
import altair.dnn.common.tensor.TensorOutInfo
import uni_extensions.common.QtypeSignedness
import uni_extensions.logging.LoggingKt

/** Finds all Sqrt and Rsqrt layers that have an output with a Signed
  * Xtype.
  *
  * This is a verification and replacement method, after calling it no
  * Sqrt or Rsqrt layer has an output with a Signed Xtype: the outputs of
  * every layer found get the Xtype{Unsigned}. There are no parameters.
  */
case class OutputSignedQtypeReplacer() extends LayerReplacer {
  override def replace(net: LayerNet): LayerNet = {
    var problemLayers: List[Layer] = List.empty

    def isProblematic(layer: Layer): Boolean = {
      layer.outTensorInfo.exists(o => o.qtype().isSigned())
    }

    def fixLayer(l: Layer): Layer = {
      problemLayers = problemLayers ++ List(l)
      // Only signedness changes; each output keeps its semantics.
      val outInfos = l.outTensorInfo.map(o =>
        TensorOutInfo(o.qtype().withSignedness(QtypeSignedness.QtypeUnsigned), o.semantics)
      )
      l.clone(outTensorInfo = outInfos)
    }

    // Every node gets an entry, unaffected ones mapped to themselves, and fixLayer adds each
    // changed layer to problemLayers as it runs.
    val map = net.layerGraph.nodesVals.map(n => {
      n match {
        case sqrtLayer: Sqrt => if (isProblematic(sqrtLayer)) sqrtLayer -> fixLayer(sqrtLayer) else sqrtLayer -> sqrtLayer
        case rsqrtLayer: Rsqrt => if (isProblematic(rsqrtLayer)) rsqrtLayer -> fixLayer(rsqrtLayer) else rsqrtLayer -> rsqrtLayer
        case other: Layer => other -> other
      }
    }).toMap
    // The list is only complete here because toMap has already forced the map above; with no
    // signed output the net is returned as it was.
    if (problemLayers.nonEmpty) {
      LoggingKt.Logger.warn("OutputSignedQtypeReplacer: Expected layer with Unsigned Xtype, " +
        "but found layers " +
        "with Signed Xtype at: " + problemLayers.map(l => l.id).mkString(","))
      LoggingKt.Logger.warn("OutputSignedQtypeReplacer: Perfoming Xtype replacement")
      LayerMapReplacer(map).replace(net)
    } else {
      net
    }
  }
}
