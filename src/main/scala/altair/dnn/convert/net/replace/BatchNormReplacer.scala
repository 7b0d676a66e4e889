/*
 * Fuses a Mul whose result feeds only an Add into one BatchNorm layer. The Mul's non-constant
 * input and the two Const operands become the BatchNorm's input, a and b ports. The public
 * replacer folds the net through the internal graph pass first and then through
 * ConstAdapterReplacer, so that later pass sees any ConstAdapters inserted here. If any check on a
 * match fails, the matched subgraph is returned unchanged. A Const whose qtype ml count differs
 * from its element count is wrapped in a ConstAdapter carrying a widened qtype.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.QtypeScala
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net._
import altair.dnn.common.model.net.dspInfo.TensorInfoJavaConverter
import altair.dnn.common.tensor._
import altair.graph.lib.graph._
import altair.graph.lib.matcher.Matcher
import dsp.DspLayerAdvisor
import uni_extensions.common.Xtype
import uni_extensions.logging.LoggingKt.Logger

case class BatchNormReplacer() extends LayerReplacer {
  override def replace(net: LayerNet): LayerNet = {
    Logger.debug("Performing const fusion replacement")
    // foldLeft applies the replacers in list order, each to the net produced by the one before.
    val replacers: List[LayerReplacer] = List(BatchNormReplacerInternal(), ConstAdapterReplacer())
    replacers.foldLeft(net)((n, r) => r.replace(n))
  }
}

private case class BatchNormReplacerInternal() extends LayerGraphReplacer {
  override val msg: String = "Mul+Add to BatchNorm"

  override val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
    override val matcher: Graph[Matcher[Layer]] = GraphBuilder(MulMatcher(0), AddMatcher(0))

    private def constQtypeOK(c: Const): Boolean = {
      // A qtype fits when it holds one ml value per element, e.g. shape [1,1,3,1] needs exactly 3
      // values.
      QtypeScala.scml(c.qtype).size == c.shape.product
    }

    private def fixConstQtype(c: Const): Xtype = {
      if (constQtypeOK(c)) {
        return c.qtype
      }

      // Const can either be [1,1,1,3]ml=[1,2,3] or [1,1,3,1]ml=[1,2,3] OR [1,1,1,1]ml= whatever
      val non_scalar_dims = c.shape.find(_ != 1) // first dimension that isn't 1
      // The first non-1 dim is found again by value, e.g. [1,1,3,1] gives axis 2; an all-ones
      // shape takes a single ml value on axis 0.
      val ml_axis = c.shape.indexOf(non_scalar_dims.getOrElse(1))
      val old_ml = QtypeScala.scml(c.qtype).head

      // Repeats the first stored ml value along the axis, e.g. shape [1,1,3,1] with ml [0.5]
      // becomes [0.5,0.5,0.5] on axis 2.
      val ml: IndexedSeq[Float] = Array.fill(non_scalar_dims.getOrElse(1))(old_ml).toIndexedSeq
      c.qtype.withMl(ml_axis, QtypeScala.floatsToJava(ml))
    }

    override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
      // topoSort orders the matched pair so the Mul comes before the Add it feeds.
      val (mul, add) = convert2[Mul, Add](found.subGraph.topoSort)

      // give up if additional users for mul, or unexpected number of inputs
      if (found.inEdges.size != 3 || found.outEdges.exists(e => e.source.t == mul)) return found

      val inEdges = found.inEdges.collect { case le: LayerEdge => le }
      val mulConst: Const =
        // getOrElse(return found) exits generateReplacement itself, leaving the match unchanged
        // when no Const operand is found.
        inEdges.find(e => e.target.t == mul && e.source.t.isInstanceOf[Const]).getOrElse(return found).source.t
          .asInstanceOf[Const]
      val addConst: Const =
        inEdges.find(e => e.target.t == add && e.source.t.isInstanceOf[Const]).getOrElse(return found).source.t
          .asInstanceOf[Const]
      val inputLayerInIndex =
        // The port index is looked up because the Const can sit on either Mul input.
        inEdges.find(e => e.target.t == mul && !e.source.t.isInstanceOf[Const]).getOrElse(return found).layerTargetIn.index
      val inputTensorDesc = mul.inputs(inputLayerInIndex).tensorDesc

      if (
        !DspLayerAdvisor.isValidBatchNorm(
          TensorInfoJavaConverter.toJava(inputTensorDesc),
          TensorInfoJavaConverter.toJava(mulConst.outTensorDesc),
          TensorInfoJavaConverter.toJava(addConst.outTensorDesc),
          TensorInfoJavaConverter.toJava(mul.outTensorDesc),
          TensorInfoJavaConverter.toJava(add.outTensorDesc)
        )
      ) return found

      if (constQtypeOK(mulConst) && constQtypeOK(addConst)) {
        val batchNormInputTensorDesc: TensorInfos = IndexedSeq(inputTensorDesc, mulConst.outTensorDesc, addConst.outTensorDesc)
        val batchNorm = BatchNorm(
          name = "BN_MUL_ADD_" + mul.id,
          id = -1,
          inputTensorsInfo = batchNormInputTensorDesc,
          outputTensorsInfo = IndexedSeq(TensorOutInfo(add.outTensorDesc)),
          breadcrumbs = Some(Breadcrumbs(add.id, true, true))
        )
        // The data edge goes to input, the other edge into the Mul (its Const) to a, and the
        // remaining edge (the Add's Const) to b.
        val batchNormInEdges = inEdges.map { inEdge =>
          if (inEdge.layerTargetIn == mul.inputs(inputLayerInIndex))
            new LayerEdge(inEdge.layerSourceOut, batchNorm.input)
          else if (inEdge.layerTargetIn.layer == mul)
            new LayerEdge(inEdge.layerSourceOut, batchNorm.a)
          else
            new LayerEdge(inEdge.layerSourceOut, batchNorm.b)
        }
        val batchNormOutEdges = found.outEdges.collect { case le: LayerEdge =>
          new LayerEdge(batchNorm.output, le.layerTargetIn)
        }
        GraphImplant(
          SingletonGraph(batchNorm),
          inEdges = batchNormInEdges,
          outEdges = batchNormOutEdges
        )
      } else {
        // consts whose qtype doesn't fit their shape go through ConstAdapters
        val mulConstAdapter = ConstAdapter(mulConst, fixConstQtype(mulConst))
        val addConstAdapter = ConstAdapter(addConst, fixConstQtype(addConst))
        val batchNormInputTensorDesc: TensorInfos = IndexedSeq(inputTensorDesc, mulConstAdapter.outTensorDesc, addConstAdapter.outTensorDesc)
        val batchNorm = BatchNorm(
          name = "BN_MUL_ADD_" + mul.id,
          id = -1,
          inputTensorsInfo = batchNormInputTensorDesc,
          outputTensorsInfo = IndexedSeq(TensorOutInfo(add.outTensorDesc)),
          breadcrumbs = Some(Breadcrumbs(add.id, true, true))
        )

        // The implant holds both adapters wired into BatchNorm's a and b ports, so the adapters,
        // not BatchNorm, receive the original Const edges.
        val replacedGraph =
          Graph[Layer](List(new LayerEdge(mulConstAdapter.output, batchNorm.a), new LayerEdge(addConstAdapter.output, batchNorm.b)))
        val batchNormInEdges = inEdges.map { inEdge =>
          if (inEdge.layerTargetIn == mul.inputs(inputLayerInIndex))
            new LayerEdge(inEdge.layerSourceOut, batchNorm.input)
          else if (inEdge.layerTargetIn.layer == mul)
            new LayerEdge(inEdge.layerSourceOut, mulConstAdapter.input)
          else
            new LayerEdge(inEdge.layerSourceOut, addConstAdapter.input)
        }
        val batchNormOutEdges = found.outEdges.collect { case le: LayerEdge =>
          new LayerEdge(batchNorm.output, le.layerTargetIn)
        }
        GraphImplant(
          replacedGraph,
          inEdges = batchNormInEdges,
          outEdges = batchNormOutEdges
        )
      }
    }
  }
}
