package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.common.model.QtypeScala
import altair.dnn.common.tensor.{ShapeScala, Tensor, TensorOutInfo}
import altair.graph.lib.graph.{GraphReplacer, _}
import altair.graph.lib.matcher.Matcher

case class BiasScalarReplacer() extends LayerReplacer {
  override def replace(net: LayerNet): LayerNet =
    new BiasScalarReplacerInternal(net.layerGraph).replace(net)
}

private case class BiasScalarReplacerInternal(graph: GraphLike[Layer])
    extends LayerGraphReplacer {
  override val msg = s"MatMulBias scalar bias to vector"
  override val graphReplacer = new GraphReplacer[Layer] {

    private val scalarMatcher = new Matcher[Layer] {
      override def matches[B <: Layer](m: B): Boolean = m match {
        case c: Const =>
          c.outShape.rank == 1 && c.outShape.isScalar
        case _ => false
      }
    }
    override val matcher: Graph[Matcher[Layer]] =
      GraphBuilder(scalarMatcher, MatMulBiasMatcher(0))

    // generates a new const
    override def generateReplacement(
        found: GraphImplant[Layer]): GraphImplant[Layer] = {

      val (bias, matMul) =
        convert2[Const, MatMulBias](found.subGraph.topoSort)

      // Only the first edge of the match is checked; if the scalar feeds a MatMulBias input other
      // than bias, the match is returned unchanged.
      found.subGraph.edges.head.asInstanceOf[LayerEdge].layerTargetIn match {
        case in if in == matMul.bias => // correctly matched
        case _ => return found // we matched the wrong MatMulBias
      }

      // here we get the DIM over which we are multicasting the scalar.
      // this is done by looking at our weights/filter input
      // and looking at the channel out dimension, which is dimension 1

      val newbiasDim = getMatMulOutChannels(matMul)

      // Each channel reuses the first scale of the scalar's qtype, so the values and their
      // quantization stay consistent.
      val newMl =
        Array
          .fill(newbiasDim)(QtypeScala.scml(bias.qtype).head)
          .toIndexedSeq
      val newQType =
        bias.qtype.withMl(bias.qtype.mlAxis, QtypeScala.floatsToJava(newMl))

      // Broadcasts the single value over the out channels, e.g. a scalar 0.5 with 4 channels
      // becomes [0.5, 0.5, 0.5, 0.5].
      val newBiasTensor =
        Tensor(Array.fill(newbiasDim)(bias.tensor.data(0)),
               ShapeScala(newbiasDim),
               newQType)

      // Keeping the old id lets the vector take the scalar's place.
      val newBiasConst = Const(bias.id,
                               newBiasTensor,
                               TensorOutInfo(newQType),
                               bias.recurrentValuesOpt)

      // time to rebuild the edges between us and the graph
      // this means that some out edges have to be regenerated to
      // point at our new bias
      val outEdges = found.outEdges.collect {
        // edge from old bias
        case e: LayerEdge if bias.out == e.layerSourceOut =>
          // Other consumers of the old scalar are rewired to the new vector as well.
          new LayerEdge(newBiasConst.out, e.layerTargetIn)
        // other edge, do not care
        case e: LayerEdge => e
      }
      // edge from our new bias const to the matmul
      val newBiasEdge = new LayerEdge(newBiasConst.out, matMul.bias)
      GraphImplant(Graph(List(newBiasEdge)), found.inEdges, outEdges)
    }

    private def getMatMulOutChannels(matMul: MatMulBias): Int = {
      val matMulInEdges = graph
        .inEdges(Node(matMul))
        .collect { case e: LayerEdge => e }

      val filterEdge =
        matMulInEdges.find(_.layerTargetIn == matMul.input1) match {
          case Some(filterEdge) => filterEdge
          case None =>
            throw new RuntimeException(
              s"No filter edge found for MatMul layer ${matMul}")
        }

      val filterShape = filterEdge.layerSourceOut.tensorDesc.shape
      val filterChannelOutIndex = 1
      // A filter shape of [N, 64] gives 64 bias entries.
      filterShape(filterChannelOutIndex)
    }
  }
}
