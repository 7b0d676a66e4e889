package altair.dnn.convert

import java.io.File

import altair.dnn.common.model.QtypeScala
import altair.dnn.common.model.layers.{Add, Const, Layer, Mul, Output, Placeholder, Relu, Reshape, Sigmoid}
import altair.dnn.common.model.net.{FlnNet, LayerEdge, LayerNet}
import altair.dnn.common.tensor.{ShapeScala, Tensor, TensorDesc, TensorOutInfo}
import altair.dnn.convert.main.ScalaTaskConvertNetConfig
import altair.graph.lib.graph.Graph
import conversion.{TaskConvertNetConfigImpl, TilingConfig, Zap}
import k_common.MemoryUnits
import uni.model.model.uni.layer.DataFormat
import uni_extensions.common.FeSerializationInfo

/** Small nets and the config for the memory scheduler, allocator and tiling tests. */
object MemTestNets {
  private val q8 = QtypeScala.xtype(signed = true, IndexedSeq(1f), -1, 8)
  private val shape = ShapeScala(Seq(8, 8, 4))
  private val td = TensorDesc(shape)
  private val info = IndexedSeq(TensorOutInfo(q8))

  def placeholder(id: String): Placeholder =
    new Placeholder(id, None, DataFormat.HWC, 0, shape, FeSerializationInfo.empty, IndexedSeq(), info)

  private def const(id: String) = Const(id, Tensor(IndexedSeq.fill(4)(1f), ShapeScala(Seq(4)), q8), TensorOutInfo(q8), None)

  /** One SingletonFln per layer; each edge is (producer, consumer, consumer input). */
  def flnNet(edges: (Layer, Layer, Int)*): FlnNet = {
    val layerEdges = edges.map { case (src, dst, i) => LayerEdge(src.output, dst.inputs(i)) }.toList
    FlnNet.fromLayerGraph(LayerNet("net", Graph(layerEdges), DataFormat.HWC, "net0", Map()).refresh())
  }

  /**
   * in -> m (times const w) -> a (Relu) ------------------> join (Add) -> m2 (times const c) -> out
   *                          \-> b (Sigmoid) -> br (Reshape) -/
   */
  def branchNet(): FlnNet = {
    val (in, w, c) = (placeholder("in"), const("w"), const("c"))
    val m = new Mul("m", IndexedSeq(td, w.outTensorDesc), info)
    val (a, b, br) = (new Relu("a", IndexedSeq(td), info), new Sigmoid("b", IndexedSeq(td), info), Reshape("br", shape, IndexedSeq(td), info))
    val join = new Add("join", IndexedSeq(td, td), info)
    val m2 = new Mul("m2", IndexedSeq(td, c.outTensorDesc), info)
    val out = new Output("out", IndexedSeq(td))
    flnNet((in, m, 0), (w, m, 1), (m, a, 0), (m, b, 0), (b, br, 0), (a, join, 0), (br, join, 1), (join, m2, 0), (c, m2, 1), (m2, out, 0))
  }

  def cfg(persistInput: Boolean): TaskConvertNetConfigImpl = ScalaTaskConvertNetConfig(
    inputUri = "net.onnx", networkName = "net", networkOrdinal = 0, outputDir = "out", inputPersistency = persistInput,
    flnModelSerializationDir = new File("out"), createGraphVis = false, createIntermediateGraph = false,
    zapScheduler = Zap(legacy = true, iter = 5), jsonMode = false, totalMemSize = 1 << 20, reservedMem = 0,
    tilingConfig = TilingConfig.empty, netType = "", astarIterations = 10, astarSteps = 100, astarMargin = 0.0,
    placeholdersSerInfo = java.util.Map.of(), reportMemoryUnit = MemoryUnits.Human)
}
