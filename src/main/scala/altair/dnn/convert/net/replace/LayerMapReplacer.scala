/*
 * Rebuilds a network with its layer graph remapped through a fixed layer-to-layer map.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.Layer
import altair.dnn.common.model.net.LayerNet

case class LayerMapReplacer(layerMap: Map[Layer, Layer]) extends LayerReplacer {
    override def replace(net: LayerNet): LayerNet = 
        // Name, axis convention, id and metadata carry over unchanged.
        LayerNet(net.name, LayerNet.mapNodes(net.layerGraph, layerMap), 
            net.axisConvention, net.networkId, net.metadata)
}
