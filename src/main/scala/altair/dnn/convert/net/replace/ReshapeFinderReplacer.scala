package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{Identity, Layer, Reshape}
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph.{Edge, Graph, GraphBuilder, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher

/**
 * A replacer to substitute reshapes that don't change the input.
 * If a reshape is followed by another reshape that brings back
 * the original shape, an Identity is used to substitute both.
 * Note that we currently do not support reshapes that change the input.
 */
case class ReshapeFinderReplacer() extends LayerGraphReplacer {
  override val msg: String = "reshape finder"
  override val layerOutEqualityMethod = SQUEEZED_SAME
  override val preRefresh = true
  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
    override val matcher: Graph[Matcher[Layer]] =
      GraphBuilder[Matcher[Layer]](
        new ReshapeMatcher(0),
        layerWithOutput
      )
    override def generateReplacement(
      found: GraphImplant[Layer]
    ): GraphImplant[Layer] = {
      val (reshape, layer) =
        // Sorting topologically puts the reshape first and the layer fed by it second, which is
        // the order convert2 destructures into.
        convert2[Reshape, Layer](found.subGraph.topoSort)
      layer match {
        case r2: Reshape
          // A second Reshape that does not restore the first one's input shape, or a first one
          // that also feeds a layer outside the pair, falls through to the next case.
          if reshape.inputShape == r2.outShape && !found.outEdges.exists(_.source.t == reshape) => {
          // case we have a reshape after another reshape that
          // brings back to the original shape
          // we substitute the reshape+reshape by identity
          require(found.inEdges.length == 1, "expecting exactly one in edge going into reshape")
          val identity = Identity(
            reshape.id + "_eliminator",
            reshape.inTensorDescs,
            // two reshapes get eliminated, we keep the first output of the second one
            r2.outTensorInfo.take(1)
          )
          // Edges that are not LayerEdges are dropped here, so they are not rewired to the
          // identity.
          val inEdges = found.inEdges.collect {
            case e: LayerEdge =>
              LayerEdge((e.layerSourceOut, identity.input))
          }
          val outEdges = found.outEdges.collect {
            case e: LayerEdge =>
              LayerEdge((identity.output, e.layerTargetIn))
          }
          GraphImplant(SingletonGraph(identity), inEdges, outEdges)
        }
        case originalLayer: Layer =>
          if (reshape.inputShape == reshape.outShape) {
            // case reshape doesn't do anything: we remove it
            val usedLayerIn = usedInOfLayer(found.subGraph.edges, originalLayer)

            val inEdges = found.inEdges.map {
                // case we point to the reshape we change the
                // use to the very last layer
                case e: LayerEdge if e.layerTargetIn.layer == reshape =>
                  LayerEdge((e.layerSourceOut, usedLayerIn))
                case e => e
            }

            // we need to change the source of the out edge
            // to originate from the same place as the reshape's in edge
            val originOut = found.inEdges.collect {
              case e: LayerEdge if e.target.t == reshape => e.layerSourceOut
            }.head

            val outEdges = found.outEdges.map {
                // Out edges that leave from the removed reshape must now start where the reshape's
                // own input came from.
                case e: LayerEdge if e.source.t == reshape =>
                  LayerEdge((originOut, e.layerTargetIn))
                case e => e
            }

            GraphImplant(
              SingletonGraph(originalLayer),
              inEdges,
              outEdges
            )
          } else found
      }
    }
  }

  def usedInOfLayer(es: List[Edge[Layer]], layer: Layer) = {
    val lastLayerUsedIns = es.collect {
      case e: LayerEdge if e.layerTargetIn.layer == layer => e.layerTargetIn
    }
    // The layer must take the reshape's output through exactly one input; otherwise this fails.
    require(lastLayerUsedIns.size == 1)
    lastLayerUsedIns.head
  }
}
