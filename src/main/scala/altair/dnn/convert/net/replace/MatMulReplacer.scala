/*
 * Rewrites each MatMul layer whose inputs are not both 2-D so that each input first goes through
 * its own Reshape and then into a cloned MatMul. The matcher picks out single MatMul nodes.
 * generateReplacement finds the incoming edge for each MatMul input and gets the new shapes from
 * MatMul.fixShapes. It then wires source to reshape to new MatMul and moves every outgoing edge
 * onto the new MatMul's output.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{Layer, MatMul, Reshape}
import altair.dnn.common.model.net.LayerEdge
import altair.dnn.common.tensor.TensorDesc
import altair.graph.lib.graph.{Graph, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.Matcher

/**
  * Reshape matmul so it is using 2d tensors only
  */
case class MatMulReplacer() extends LayerGraphReplacer {

  override val msg : String = "MatMulReplacer: inputs->matmul => inputs->reshape->matmul"
  override val recursiveReplacer : Boolean = true
  override val layerOutEqualityMethod : LayerOutEqualityMethod = SQUEEZED_SAME

  override val graphReplacer : GraphReplacer[Layer] = new GraphReplacer[Layer] {

    private val matmul : Matcher[Layer] = new Matcher[Layer] {
      override def matches[B <: Layer](m: B): Boolean = {
        if (m.isInstanceOf[MatMul]){
          val matM = m.asInstanceOf[MatMul]
          // A MatMul matches when either input descriptor's rank is not 2, for example input
          // shapes (4,3,5) and (5,6).
          matM.input0.shape.size != 2 || matM.input1.shape.size != 2
        } else {
          false
        }
      }
    }

    override val matcher : Graph[Matcher[Layer]] = SingletonGraph(matmul)

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      val matmul = convert[MatMul](found.subGraph.topoSort())
      val inEdges = found.inEdges.collect { case layerEdge : LayerEdge => layerEdge }

      // Throws if no incoming edge targets this input, since .head is taken on the filtered list.
      val inAEdge = inEdges.filter(e => e.layerTargetIn == matmul.input0).head
      val inBEdge = inEdges.filter(e => e.layerTargetIn == matmul.input1).head

      val inA = inAEdge.source.t

      val inB = inBEdge.source.t

      val inAShape = inA.outShape
      val inBShape = inB.outShape

      val (fixedAShape, fixedBShape) = MatMul.fixShapes(inAShape, inBShape)

      // replace matmul with reshapes and matmul
      val reshapeA = new Reshape(inA.id + "_amr", fixedAShape,
        IndexedSeq(inAEdge.layerSourceOut.tensorDesc), inA.outTensorInfo)

      val reshapeB = new Reshape(inB.id + "_bmr", fixedBShape,
        IndexedSeq(inBEdge.layerSourceOut.tensorDesc), inB.outTensorInfo)

      // The clone gets input descriptors built from the fixed shapes, so they agree with the
      // reshape outputs.
      val newMatmul = matmul.clone(IndexedSeq(TensorDesc(fixedAShape), TensorDesc(fixedBShape)))

      val newInEdges = List(LayerEdge((inAEdge.layerSourceOut, reshapeA.input)),
        LayerEdge((inBEdge.layerSourceOut, reshapeB.input)))

      val internalEdges = List(LayerEdge((reshapeA.output, newMatmul.input0)),
        LayerEdge((reshapeB.output, newMatmul.input1)))

      // Outgoing edges keep their targets but now start from the new MatMul's output.
      val newOutEdges = found.outEdges.collect { case layerEdge : LayerEdge => layerEdge }
        .map( e => LayerEdge((newMatmul.output, e.layerTargetIn)))

      // Only the internal edges make up the subgraph; the boundary edges go to GraphImplant
      // separately.
      val replacedGraph = Graph[Layer](internalEdges)

      GraphImplant[Layer](replacedGraph, newInEdges, newOutEdges)
    }

  }

}
