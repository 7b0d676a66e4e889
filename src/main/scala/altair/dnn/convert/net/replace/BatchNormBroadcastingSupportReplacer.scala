/*
 * Rewrites batch norm layers so that scale and shift constants of lower rank than the input
 * broadcast along the batch norm axis. The outer replacer runs the internal graph rewrite and then
 * ConstAdapterReplacer over the net in that order, and refreshes the result. The internal rewrite
 * matches one batch norm and sorts its three incoming edges by target input index. It then either
 * keeps each const edge or routes the const through a reshaping ConstAdapter.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.common.tensor.ShapeScala
import altair.graph.lib.graph.{Graph, GraphImplant, GraphReplacer, Node, SingletonGraph}
import altair.graph.lib.matcher.Matcher
import uni_extensions.logging.LoggingKt

case class BatchNormBroadcastingSupportReplacer() extends LayerReplacer {
  override def replace(net: LayerNet): (LayerNet) = {
    LoggingKt.Logger.debug("BatchNormBroadcastingSupportReplacer replacement")
    val replacers = List(BatchNormBroadcastingSupportReplacerInternal(), ConstAdapterReplacer())

    // Each replacer receives the net produced by the one before it.
    replacers.foldLeft(net) {
      case (n, r) => r.replace(n)
    }.refresh
  }
}

case class BatchNormBroadcastingSupportReplacerInternal() extends LayerGraphReplacer {
  override val msg = "batch norm broadcasting"
  override val layerOutEqualityMethod: LayerOutEqualityMethod = SQUEEZED_SAME

  override val postRefresh: Boolean = true

  override val graphReplacer = new GraphReplacer[Layer] {
    override val matcher = SingletonGraph[Matcher[Layer]](BatchNormMatcher(0))

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      val batchNorm = convert[BatchNorm](found.subGraph.topoSort)
      val insUnsorted = found.inEdges.collect { case l: LayerEdge => l }
      // After sorting, positions match input indices, so ins(1) and ins(2) feed a and b, and
      // ins(layerIn.index) finds the original edge.
      val ins = insUnsorted.sortBy(_.layerTargetIn.index)
      require(ins.size == 3, s"expecting exactly 3 in edges, instead got ${ins.size}")

      val aConst = ins(1).source.t.asInstanceOf[Const]
      val bConst = ins(2).source.t.asInstanceOf[Const]

      val inputDims = batchNorm.input.shape.size

      // Keeps the original edge when ranks match, otherwise routes the const through a ConstAdapter
      // that reshapes it to the input rank with its values along the batch norm axis.
      def getReplacementEdge(diff: Int, layerIn: LayerIn, c: Const): List[LayerEdge] = {
        diff match {
          case 0 => List(ins(layerIn.index))
          case _ => {
            val newConstShape = {
              val ones = batchNorm.input.shape.map(_ => 1)
              // For input shape [8, 64, 7, 7], axis 1 and a const of shape [64], this gives [1,
              // 64, 1, 1].
              ShapeScala(ones).replaceElem(batchNorm.axis, c.shape.product)
            }
            val constAdapter = ConstAdapter(c, c.output.qtype.withMl(batchNorm.axis, c.output.qtype.ml), Some(newConstShape))
            // The head is the edge entering from outside the matched subgraph; the tail is
            // internal.
            LayerEdge(c.output, constAdapter.input) ::
            LayerEdge(constAdapter.output, layerIn) :: Nil
          }
        }
      }

      val aIn = batchNorm.a
      val aDiff = inputDims - aIn.shape.size
      val aFix = getReplacementEdge(aDiff, aIn, aConst)
      val bIn = batchNorm.b
      val bDiff = inputDims - bIn.shape.size
      val bFix = getReplacementEdge(bDiff, bIn, bConst)

      // drop(1) keeps only the internal adapter-to-batch-norm edges, which is empty when ranks
      // already match.
      val replacedGraph = Graph(aFix.drop(1) ::: bFix.drop(1), List(new Node(batchNorm)))

      // Input edges stay as they are, and const edges become the head of their fix list; collect
      // drops any other edge.
      val inEdges = found.inEdges.collect {
        case i: LayerEdge if i.layerTargetIn == batchNorm.input => i
        case o: LayerEdge if o.source.t == aConst => aFix.head
        case m: LayerEdge if m.source.t == bConst => bFix.head
      }

      new GraphImplant(replacedGraph, inEdges, found.outEdges)
    }
  }
}
