package altair.dnn.convert

import java.io.File

import altair.dnn.common.allocation.FlnScheduleLike
import altair.dnn.common.loader.PlainTensor
import altair.dnn.common.model.QtypeScala
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.{FlnNet, LayerEdge, LayerNet}
import altair.dnn.common.tensor.{ShapeScala, Tensor, TensorDesc, TensorOutInfo}
import altair.dnn.convert.main.ScalaTaskConvertNetConfig
import altair.dnn.convert.mem.allocation.Allocator
import altair.dnn.convert.mem.scheduling.Scheduler
import altair.graph.lib.graph.Graph
import conversion.{TaskConvertNetConfigImpl, TilingConfig, Zap}
import helpers.Cfg2d
import k_common.MemoryUnits
import uni.model.model.uni.layer.DataFormat
import uni_extensions.common.allocation.AllocatorResult
import uni_extensions.common.{FeSerializationInfo, Xtype}

/** Small nets for the tests: 8-bit layers wired output 0 to input i, their config, schedule and allocation. */
object TestNets {
  def qt(signed: Boolean = true, ml: Float = 1f): Xtype = QtypeScala.xtype(signed, IndexedSeq(ml), -1, 8)
  val q8: Xtype = qt()
  def sh(d: Int*): ShapeScala = ShapeScala(d)
  def td(d: Int*): TensorDesc = TensorDesc(ShapeScala(d), q8)
  def info(q: Xtype = q8): IndexedSeq[TensorOutInfo] = IndexedSeq(TensorOutInfo(q))
  /** The output-0 descriptions of the given producers, as a layer's inputs. */
  def in(ls: Layer*): IndexedSeq[TensorDesc] = ls.map(_.outTensorDesc).toIndexedSeq
  /** An n x n kernel with stride s and the same padding on every side. */
  def k(n: Int, s: Int = 1, pad: Int = 0): Cfg2d = new Cfg2d(n, n, s, s, pad, pad, pad, pad)

  def ph(id: String, d: Int*): Placeholder = phOf(id, ShapeScala(d))
  def phOf(id: String, s: ShapeScala, q: Xtype = q8, si: FeSerializationInfo = FeSerializationInfo.empty): Placeholder =
    new Placeholder(id, None, DataFormat.HWC, 0, s, si, IndexedSeq(), info(q))
  /** A const holding 0, 1, 2, ... */
  def const(id: String, d: Int*): Const = constOf(id, ShapeScala(d), Seq.tabulate(d.product)(_.toFloat))
  /** A const holding the given data. */
  def constOf(id: String, s: ShapeScala, data: Seq[Float], q: Xtype = q8): Const =
    Const(id, PlainTensor(Tensor(data.toIndexedSeq, s, q)), s, q, info(q), None)
  /** A convolution of x with the filters w and the bias b (the default layouts). */
  def conv2d(id: String, x: Layer, w: Layer, b: Layer, cfg: Cfg2d, groups: Int = 1, df: DataFormat = DataFormat.HWC): Conv2D =
    Conv2D(id, groups, cfg, df, Conv2D.defaultFilterLayout(df), in(x, w, b), info())
  def sink(l: Layer, i: Int = 0): Output = new Output(s"${l.id()}_out$i", IndexedSeq(l.outputs(i).tensorDesc))

  def e(from: Layer, to: Layer, i: Int = 0): LayerEdge = LayerEdge(from.output, to.inputs(i))
  def net(es: LayerEdge*): LayerNet = LayerNet("net", Graph[Layer](es.toList), DataFormat.HWC, "net0", Map())
  /** ls(0) -> ls(1) -> ... -> an Output, plus the extra edges. */
  def chain(ls: Layer*)(extra: LayerEdge*): LayerNet =
    net(ls.zip(ls.tail).map(p => e(p._1, p._2)) ++ extra :+ e(ls.last, sink(ls.last)): _*)
  /** x -> c -> ... -> an Output, w and b feeding c's filters and bias. */
  def convChain(x: Layer, c: Layer, w: Layer, b: Layer, rest: Layer*)(extra: LayerEdge*): LayerNet =
    chain(x +: c +: rest: _*)(e(w, c, 1) +: e(b, c, 2) +: extra: _*)
  /** The net refreshed, one SingletonFln per layer. */
  def fln(n: LayerNet): FlnNet = FlnNet.fromLayerGraph(n.refresh())
  def fln(es: LayerEdge*): FlnNet = fln(net(es: _*))

  def layers(n: LayerNet): List[Layer] = n.layerGraph.topoSort().map(_.t)
  /** Layer ids in topological order. */
  def ids(n: LayerNet): List[String] = layers(n).map(_.id())
  def kinds(n: LayerNet): List[String] = layers(n).map(_.kind())
  def get[T](n: LayerNet, id: String): T = layers(n).find(_.id() == id).get.asInstanceOf[T]
  /** "producer->consumer:input" for every edge, in edge order. */
  def links(n: LayerNet): List[String] =
    n.layerGraph.edges().collect { case x: LayerEdge => s"${x.source.t.id()}->${x.target.t.id()}:${x.layerTargetIn().index}" }

  /**
   * in (8x8x3, inBits) -> conv (3x3, pad 1, 4 filters 0, 0.25, 0.5, ... from the Const filter) -> relu -> an Output, all
   * with ml 0.5. Branched, conv also takes the Const bias (1, 2, 3, 4), and an Add of conv and relu feeds the Output.
   */
  def convNet(inBits: Int = 8, branched: Boolean = false): FlnNet = {
    val q = qt(ml = 0.5f)
    val (x, w) = (phOf("in", sh(8, 8, 3), q.withBits(inBits)), constOf("filter", sh(3, 3, 3, 4), Seq.tabulate(108)(_ * 0.25f), q))
    val b = constOf("bias", sh(4), Seq(1f, 2f, 3f, 4f), q)
    val c = Conv2D("conv", 1, k(3, pad = 1), DataFormat.HWC, Conv2D.defaultFilterLayout(DataFormat.HWC), in(Seq(x, w) ++ Option.when(branched)(b): _*), info(q))
    val r = new Relu("relu", in(c), info(q))
    val a = new Add("add", in(c, r), info(q))
    if (branched) fln(e(x, c), e(w, c, 1), e(b, c, 2), e(c, r), e(c, a), e(r, a, 1), e(a, sink(a)))
    else fln(chain(x, c, r)(e(w, c, 1)))
  }

  /**
   * in -> m (times const w) -> a (Relu) ------------------> join (Add) -> m2 (times const c) -> out
   *                          \-> b (Sigmoid) -> br (Reshape) -/
   */
  def mulNet(): FlnNet = {
    val (x, w, c) = (ph("in", 8, 8, 4), const("w", 4), const("c", 4))
    val m = new Mul("m", in(x, w), info())
    val (a, b) = (new Relu("a", in(m), info()), new Sigmoid("b", in(m), info()))
    val br = Reshape("br", sh(8, 8, 4), in(b), info())
    val join = new Add("join", in(a, br), info())
    val m2 = new Mul("m2", in(join, c), info())
    fln(e(x, m), e(w, m, 1), e(m, a), e(m, b), e(b, br), e(a, join), e(br, join, 1), e(join, m2), e(c, m2, 1), e(m2, new Output("out", in(m2))))
  }

  /** The settings of a run of net.pb writing to dir: the legacy allocator, 64 bytes reserved. */
  def cfg(dir: File = new File("out"), persistInput: Boolean = false, totalMemSize: Int = 1 << 20, suffix: String = ""): TaskConvertNetConfigImpl =
    ScalaTaskConvertNetConfig("net.pb", "net", 0, dir.getPath, suffix, persistInput, flnModelSerializationDir = dir,
      createGraphVis = false, createIntermediateGraph = false, zapScheduler = Zap(true, 5), jsonMode = false,
      totalMemSize = totalMemSize, reservedMem = 64, tilingConfig = TilingConfig.empty, netType = "", astarIterations = 10,
      astarSteps = 100, astarMargin = 0.0, placeholdersSerInfo = java.util.Map.of(), reportMemoryUnit = MemoryUnits.Human)

  /** The schedule and the legacy allocator's result, as SchedulingStep and AllocationsStep make them. */
  def allocate(flnNet: FlnNet, cfg: TaskConvertNetConfigImpl): (FlnScheduleLike, AllocatorResult) = {
    val schedule = Scheduler(flnNet)(cfg).flnSchedule
    (schedule, new Allocator(flnNet, schedule, (lo: LayerOut) => flnNet.dynamicMemSize(lo), cfg).getAllocatorResult())
  }
}
