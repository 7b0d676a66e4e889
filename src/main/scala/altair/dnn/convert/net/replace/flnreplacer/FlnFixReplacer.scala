/*
 * Finds grouped Fln nodes whose internal edges carry layer outputs of some bit width other than
 * 16, and rebuilds each with those outputs widened to 16 bits. The matcher tests one Fln at a time
 * and skips singletons. generateReplacement rewrites the inner layer graph through fixLayerGraph,
 * refreshes it with qtype propagation, wraps it in a new Fln with the old id and node order, and
 * reattaches the outer edges by port index.
 */
package altair.dnn.convert.net.replace.flnreplacer

import altair.dnn.common.model.layers.{Layer, LayerOut}
import altair.dnn.common.model.net._
import altair.dnn.common.tensor.{TensorDesc, TensorOutInfo}
import altair.graph.lib.graph.{Graph, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher

case class FlnFixReplacer() extends FlnGraphReplacer {
	override val msg: String = "Fln internal qtypes fix"
	override val graphReplacer: GraphReplacer[Fln] = new GraphReplacer[Fln] {

		private val flnToFixMatcher = new Matcher[Fln] {
			override def matches[B <: Fln](m: B): Boolean = {
				// A singleton is never matched, even if its one layer has a non-16-bit output.
				if (m.isSingleton) false
				else {
					val innerLayerOuts: List[LayerOut] = m.edges.map(_.layerSourceOut)
					innerLayerOuts.exists(layerOutIsWrong)
				}
			}
		}

		override val matcher: Graph[Matcher[Fln]] = SingletonGraph(flnToFixMatcher)

		// Internal layer outputs of an Fln are expected to be 16-bit
		def layerOutIsWrong(lo: LayerOut): Boolean = lo.tensorDesc.qtype.nbits != 16

		private def fixLayerGraph(edges: List[LayerEdge]): Graph[Layer] = {
			def fixLayer(oldLayer: Layer, outputsToFix: List[LayerOut]): Layer = {
				val newOutTensorDescs: IndexedSeq[TensorDesc] = oldLayer.outputs.map {
					case lo if outputsToFix.contains(lo) =>
						val newQType = lo.tensorDesc.qtype.withBits(16)
						new TensorDesc(lo.tensorDesc.shape, newQType)
					case lo => lo.tensorDesc
				}
				val newOutTensorInfo: IndexedSeq[TensorOutInfo] = newOutTensorDescs.map(TensorOutInfo(_))
				val newBreadcrumbs = oldLayer.breadcrumbs.copy(fixed = false)
				oldLayer.clone(outTensorInfo = newOutTensorInfo, breadcrumbs = Some(newBreadcrumbs))
			}

			// If an 8-bit output feeds two inner edges, its layer appears once in the map with
			// that output listed twice; fixLayer tests membership, so the output is widened only
			// once.
			val layerOutsToFix: Map[Layer, List[LayerOut]] = edges.collect {
				case edge if layerOutIsWrong(edge.layerSourceOut) => edge.layerSourceOut
			}.groupBy(_.layer)

			val old2NewLayers: Map[Layer, Layer] = layerOutsToFix.map {
				case (layer, outs) => layer -> fixLayer(layer, outs)
			}

			FlnNet.replaceLayersByMap(edges, old2NewLayers) { case (from, to) => LayerEdge((from, to)) }
		}

		override def generateReplacement(found: GraphImplant[Fln]): GraphImplant[Fln] = {

			val fln = found.subGraph.nodes.head.t

			val fixedLayerGraphRefreshed = LayerNet.refresh(fixLayerGraph(fln.edges), propagateQTypes = true)
			val newLayerGraph = Graph(fixedLayerGraphRefreshed.edges)

			val newFln = Fln(newLayerGraph, fln.orderedNodes, fln.id)
			val newFlnGraph = SingletonGraph(newFln)

			val newInEdges = found.inEdges.collect {
				// Reattaching by index relies on the new Fln keeping the old input and output
				// order.
				case edge: FlnEdge => FlnEdge(edge.sourceLayerOut, newFln.inputs(edge.targetLayerIn.index))
			}
			val newOutEdges = found.outEdges.collect {
				case edge: FlnEdge => FlnEdge(newFln.outputs(edge.sourceLayerOut.index), edge.targetLayerIn)
			}
			new GraphImplant(newFlnGraph, newInEdges, newOutEdges)
		}
	}
}
