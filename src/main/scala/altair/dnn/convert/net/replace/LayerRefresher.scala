/*
 * Rebuilds a network with its layer graph passed through LayerNet.refresh.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.net.LayerNet

case class LayerRefresher() extends LayerReplacer {
    override def replace(net: LayerNet): LayerNet = 
        // All other fields carry over as they are.
        LayerNet(net.name, LayerNet.refresh(net.layerGraph), 
            net.axisConvention, net.networkId, net.metadata)
}
