package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{Layer, Resize, ResizeMethods, UpSampling2D}
import altair.dnn.common.model.net.LayerNet

case class UpSampling2DReplacer() extends LayerReplacer {
	override def replace(net: LayerNet): LayerNet = {

		var replacedLayers = List.empty[Layer]

		def replaceLayer(l: UpSampling2D): Layer = {
			replacedLayers ++= List(l)

			new Resize(
				l.id,
				l.newSize,
				ResizeMethods.bilinear,
				l.dataFormat,
				l.inTensorDescs,
				l.outTensorInfo,
				Some(l.breadcrumbs)
			)
		}

		val map = net.layerGraph.nodesVals.map {
			case l: UpSampling2D => l -> replaceLayer(l)
			case l: Layer => l -> l
		}.toMap

		// The map above fills replacedLayers as it is built, so this check must follow it. With no
		// UpSampling2D layers the net is returned unchanged.
		if (replacedLayers.nonEmpty) {
			LayerMapReplacer(map).replace(net)
		} else {
			net
		}
	}
}
