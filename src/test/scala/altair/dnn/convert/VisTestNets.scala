package altair.dnn.convert

import java.io.File

import altair.dnn.common.allocation.FlnScheduleLike
import altair.dnn.common.model.QtypeScala
import altair.dnn.common.model.layers.{Const, Conv2D, LayerOut, Output, Placeholder, Relu}
import altair.dnn.common.model.net.{FlnNet, LayerEdge, LayerNet}
import altair.dnn.common.tensor.{ShapeScala, Tensor, TensorDesc, TensorOutInfo}
import altair.dnn.convert.main.ScalaTaskConvertNetConfig
import altair.dnn.convert.mem.allocation.Allocator
import altair.dnn.convert.mem.scheduling.Scheduler
import altair.graph.lib.graph.Graph
import conversion.{TaskConvertNetConfig, TilingConfig, Zap}
import helpers.Cfg2d
import k_common.MemoryUnits
import uni.model.model.uni.layer.DataFormat
import uni_extensions.common.FeSemantic.Semantics
import uni_extensions.common.FeSerializationInfo
import uni_extensions.common.allocation.AllocatorResult

/** A small net scheduled and allocated as main/DnnConvert.scala's steps do, for the vis and report tests. */
object VisTestNets {
  private val q8 = QtypeScala.xtype(signed = true, IndexedSeq(1f), -1, 8)

  def config(outputDir: File, totalMemSize: Int = 1 << 20, suffix: String = ""): TaskConvertNetConfig =
    ScalaTaskConvertNetConfig("net.pb", "net", 0, outputDir.getPath, suffix, inputPersistency = false,
      flnModelSerializationDir = outputDir, createGraphVis = true, createIntermediateGraph = false,
      zapScheduler = Zap(true, 1), jsonMode = true, totalMemSize = totalMemSize, reservedMem = 64,
      tilingConfig = TilingConfig.empty, netType = "", astarIterations = 10, astarSteps = 10, astarMargin = 1.0,
      placeholdersSerInfo = java.util.Map.of(), reportMemoryUnit = MemoryUnits.Human)

  /** Placeholder -> Conv2D (3x3x3x4 filter from a Const) -> Relu -> Output, one Fln per layer. */
  def net(): FlnNet = {
    val inShape = ShapeScala(Seq(8, 8, 3))
    val in = new Placeholder("in", None, DataFormat.HWC, 0, inShape, FeSerializationInfo.empty, IndexedSeq(),
      IndexedSeq(TensorOutInfo(q8)))
    val filter = Const("filter", Tensor(IndexedSeq.fill(3 * 3 * 3 * 4)(0f), ShapeScala(Seq(3, 3, 3, 4)), q8), TensorOutInfo(q8), None)
    val conv = Conv2D("conv", 1, new Cfg2d(3, 3, 1, 1, 1, 1, 1, 1), DataFormat.HWC, Semantics.of(),
      IndexedSeq(TensorDesc(inShape, q8), filter.outTensorDesc), IndexedSeq(TensorOutInfo(q8)))
    val relu = new Relu("relu", IndexedSeq(conv.outTensorDesc), IndexedSeq(TensorOutInfo(q8)))
    val out = new Output("out", IndexedSeq(relu.outTensorDesc))
    val edges = List(LayerEdge(in.output, conv.inputs(0)), LayerEdge(filter.output, conv.inputs(1)),
      LayerEdge(conv.output, relu.input), LayerEdge(relu.output, out.input))
    FlnNet.fromLayerGraph(LayerNet("net", Graph(edges), DataFormat.HWC, "net0", Map()).refresh())
  }

  /** The schedule and the legacy allocator's result, as SchedulingStep and AllocationsStep make them. */
  def allocate(flnNet: FlnNet, cfg: TaskConvertNetConfig): (FlnScheduleLike, AllocatorResult) = {
    val schedule = Scheduler(flnNet)(cfg).flnSchedule
    (schedule, new Allocator(flnNet, schedule, (lo: LayerOut) => flnNet.dynamicMemSize(lo), cfg).getAllocatorResult())
  }
}
