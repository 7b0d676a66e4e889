package altair.dnn.convert.net.replace

import altair.dnn.common.loader.PlainTensor
import altair.dnn.common.model.QtypeScala
import altair.dnn.common.model.layers.{Const, Conv2D, Layer, Output, Placeholder}
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.common.tensor.{ShapeScala, Tensor, TensorDesc, TensorOutInfo}
import altair.graph.lib.graph.Graph
import helpers.Cfg2d
import uni.model.model.uni.layer.DataFormat
import uni_extensions.common.FeSemantic.Semantics
import uni_extensions.common.{FeSerializationInfo, Xtype}

/** Small layer nets for the replacer tests: 8-bit layers wired output 0 to input i. */
object ReplacerTestNets {
  def qt(signed: Boolean = true, ml: Float = 1f): Xtype = QtypeScala.xtype(signed, IndexedSeq(ml), -1, 8)
  val q8: Xtype = qt()
  def sh(d: Int*): ShapeScala = ShapeScala(d)
  def td(d: Int*): TensorDesc = TensorDesc(ShapeScala(d), q8)
  def info(q: Xtype = q8): IndexedSeq[TensorOutInfo] = IndexedSeq(TensorOutInfo(q))
  /** The output-0 descriptions of the given producers, as a layer's inputs. */
  def in(ls: Layer*): IndexedSeq[TensorDesc] = ls.map(_.outTensorDesc).toIndexedSeq

  def ph(id: String, d: Int*): Placeholder =
    new Placeholder(id, None, DataFormat.HWC, 0, ShapeScala(d), FeSerializationInfo.empty, IndexedSeq(), info())
  /** A const holding 0, 1, 2, ... */
  def const(id: String, d: Int*): Const = constOf(id, ShapeScala(d), Seq.tabulate(d.product)(_.toFloat))
  /** A const holding the given data. */
  def constOf(id: String, s: ShapeScala, data: Seq[Float], q: Xtype = q8): Const =
    Const(id, PlainTensor(Tensor(data.toIndexedSeq, s, q)), s, q, info(q), None)
  /** A convolution of x with the filters w and the bias b (the default layouts). */
  def conv2d(id: String, x: Layer, w: Layer, b: Layer, cfg: Cfg2d, groups: Int = 1, df: DataFormat = DataFormat.HWC): Conv2D =
    Conv2D(id, groups, cfg, df, Semantics.of(), in(x, w, b), info())
  def sink(l: Layer, i: Int = 0): Output = new Output(s"${l.id()}_out$i", IndexedSeq(l.outputs(i).tensorDesc))

  def e(from: Layer, to: Layer, i: Int = 0): LayerEdge = LayerEdge(from.output, to.inputs(i))
  def net(es: LayerEdge*): LayerNet = LayerNet("n", Graph[Layer](es.toList), DataFormat.HWC, "n0", Map())
  /** ls(0) -> ls(1) -> ... -> an Output, plus the extra edges. */
  def chain(ls: Layer*)(extra: LayerEdge*): LayerNet =
    net(ls.zip(ls.tail).map(p => e(p._1, p._2)) ++ extra :+ e(ls.last, sink(ls.last)): _*)
  /** x -> c -> ... -> an Output, w and b feeding c's filters and bias. */
  def convChain(x: Layer, c: Layer, w: Layer, b: Layer, rest: Layer*)(extra: LayerEdge*): LayerNet =
    chain(x +: c +: rest: _*)(e(w, c, 1) +: e(b, c, 2) +: extra: _*)

  def layers(n: LayerNet): List[Layer] = n.layerGraph.topoSort().map(_.t)
  /** Layer ids in topological order. */
  def ids(n: LayerNet): List[String] = layers(n).map(_.id())
  def kinds(n: LayerNet): List[String] = layers(n).map(_.kind())
  def get[T](n: LayerNet, id: String): T = layers(n).find(_.id() == id).get.asInstanceOf[T]
  /** "producer->consumer:input" for every edge, in edge order. */
  def links(n: LayerNet): List[String] =
    n.layerGraph.edges().collect { case x: LayerEdge => s"${x.source.t.id()}->${x.target.t.id()}:${x.layerTargetIn().index}" }
}
