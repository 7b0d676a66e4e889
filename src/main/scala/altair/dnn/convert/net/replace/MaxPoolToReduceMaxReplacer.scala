/*
 * Rewrites a max pool whose kernel covers its input's full height and width into a single
 * ReduceMax over those two axes. The matcher accepts only such pools, with every padding at 0 and
 * rw and rh at 1. generateReplacement then builds a ReduceMax that reuses the pool's id and tensor
 * descriptions. It reattaches the matched node's incoming and outgoing layer edges to the new
 * layer.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{Layer, MaxPool, ReduceMax}
import altair.dnn.common.model.net.LayerEdge
import altair.dnn.common.tensor.ShapeScala
import altair.graph.lib.graph._
import altair.graph.lib.matcher.Matcher
import uni.model.model.uni.layer.DataFormat

case class MaxPoolToReduceMaxReplacer() extends LayerGraphReplacer {

  override val msg: String = "max pool to reduce max"

  override val preRefresh: Boolean = true

  override val postRefresh: Boolean = true

  override val layerOutEqualityMethod: LayerOutEqualityMethod =
    SQUEEZED_SAME

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {

    // Matches a max pool whose kernel spans the whole spatial input, without padding or strides
    private val globalMaxPoolMatcher = new Matcher[Layer] {
      override def matches[B <: Layer](m: B): Boolean = m match {
        case m: MaxPool => {
          val poolSize = ShapeScala(Seq(m.cfg.kh, m.cfg.kw))
          val noPaddingStrideDilation =
            m.cfg.pl == 0 && m.cfg.pr == 0 && m.cfg.pt == 0 && m.cfg.pb == 0 && m.cfg.rw == 1 && m.cfg.rh == 1
          val kShapeOK = {
            // Height and width sit at axes 0 and 1 for HWC and at 1 and 2 for CHW. A CHW input of
            // shape (16, 7, 7) therefore matches only a 7x7 kernel.
            val (inH, inW) = m.dataFormat match {
              case DataFormat.HWC => (0, 1)
              case DataFormat.CHW => (1, 2)
            }
            (m.cfg.kh == m.input.shape(inH)) && (m.cfg.kw == m.input
              .shape(inW))
          }
          kShapeOK && noPaddingStrideDilation
        }
        case _ => false
      }
    }

    override val matcher: Graph[Matcher[Layer]] =
      SingletonGraph(globalMaxPoolMatcher)

    override def generateReplacement(
        found: GraphImplant[Layer]): GraphImplant[Layer] = {
      // The singleton matcher means the found subgraph holds exactly the one pool.
      val maxPool = convert[MaxPool](found.subGraph.nodes)

      val (hDim, wDim) = maxPool.dataFormat match {
        case DataFormat.HWC => (0, 1)
        case DataFormat.CHW => (1, 2)
      }

      val reduceMax = new ReduceMax(maxPool.id,
                                    List(hDim, wDim),
                                    true,
                                    maxPool.inTensorDescs,
                                    maxPool.outTensorInfo)
      val replacedGraph = Graph(Nil, List(new Node(reduceMax)))
      // Only LayerEdge instances are kept; each incoming edge keeps its source but now ends at the
      // ReduceMax input.
      val inEdges = found.inEdges.collect {
        case e: LayerEdge =>
          new LayerEdge(e.layerSourceOut, reduceMax.input)
      }
      // Outgoing edges likewise start from the ReduceMax output and keep their original targets.
      val outEdges = found.outEdges.collect {
        case e: LayerEdge =>
          new LayerEdge(reduceMax.output, e.layerTargetIn)
      }
      new GraphImplant[Layer](replacedGraph, inEdges, outEdges)
    }

  }

}
