/*
 * Stand-in for the outside DNN model library (altair.dnn.common.model.net): the network of Flns and
 * the memory sizes of its tensors, written from the converter's callers.
 */
package altair.dnn.common.model.net

import altair.dnn.common.model.layers.{Const, Layer, LayerIn, LayerOut, Scratch}
import altair.dnn.common.model.net.dspInfo.DspQInfo
import altair.dnn.common.tensor.TensorDesc
import altair.graph.lib.graph.{Edge, Graph, GraphLike, Node}
import altair.graph.lib.matcher.TypeMatcher
import dsp.{DspLayerAdvisor, QTypeAdvisorAction}
import uni.model.model.uni.layer.DataFormat
import uni_extensions.common.{FeSerializationInfo, Xtype}

/** How the DSP lays out a tensor, and its size in bytes. */
case class MemInfo(si: FeSerializationInfo, dynamicSize: Int)

/**
 * A network of Flns. A tensor takes product(shape) elements of ceil(nbits / 8) bytes (4 for float),
 * rounded up to a multiple of 32 bytes; a Const's output is its static (coefficient) memory.
 */
case class FlnNet(name: String, flnGraph: Graph[Fln], axisConvention: DataFormat, networkId: String,
                  metadata: Map[String, String]) {
  private lazy val layers: List[Layer] = flnGraph.nodesVals().flatMap(_.nodesByOrder())
  private lazy val flnById: Map[String, Fln] = flnGraph.nodesVals().map(f => f.id() -> f).toMap

  /**
   * The same net with every Fln rebuilt from its producers' current outputs, shapes and qtypes (same
   * ids, order and ports).
   */
  def refresh(): FlnNet = copy(flnGraph = LayerNet.refreshed(flnGraph, true, FlnNet.flnPorts)(p => FlnEdge(p._1, p._2)))

  def dynamicMemSize(lo: LayerOut): Int = FlnNet.tensorBytes(lo.tensorDesc)
  def calcDynamicSize(l: Layer): Int = l.outputs.map(dynamicMemSize).sum
  def staticMemSize(lo: LayerOut): Int = lo.actual.layer match {
    case _: Const => FlnNet.tensorBytes(lo.tensorDesc)
    case _ => 0
  }
  def calcStaticSize(l: Layer): Int = l.outputs.map(staticMemSize).sum

  /** The size of a layer's scratch tensor, named by Scratch.scratchTensorId: every scratch has the same description. */
  def scratchDynamicMemSize(tensorId: String): Int = FlnNet.tensorBytes(TensorDesc(Scratch.defaultScratchShape))

  /** Every inner layer output by its tensor id. */
  lazy val layerOutIdToLo: Map[String, LayerOut] = layers.flatMap(_.outputs).map(lo => lo.tensorId -> lo).toMap

  /** How the DSP lays out every inner layer output, and its size, by tensor id. */
  lazy val memInfoPerLayerOut: Map[String, MemInfo] =
    layers.flatMap(_.outputs).map(lo => lo.tid -> MemInfo(DspLayerAdvisor.outputSi(lo), dynamicMemSize(lo))).toMap

  /** For every inner layer input that is fed, by its tid: the serialisations the DSP has it pass through (last: the one it reads). */
  lazy val expectedInSiPerLayerIn: Map[String, List[FeSerializationInfo]] =
    layerEdges.collect(LayerNet.layerPorts)
      .map { case (o, i) => i.tid -> DspLayerAdvisor.expectedInSi(i, memInfoPerLayerOut(o.tid).si) }.toMap

  /** The edges between inner layers: each Fln's inner edges, then each Fln edge moved to the inner ports it stands for. */
  private[common] def layerEdges: List[LayerEdge] =
    flnGraph.nodesVals().flatMap(_.edges) ++ flnGraph.edges().collect(FlnNet.actualPorts).map(p => LayerEdge(p))

  /**
   * The DSP's qtypes for the Fln of this id: one per input (the DSP asks for no action); one per
   * outgoing edge, layer by layer in the Fln's order, plus one for the scratch of each layer that has
   * one; and why the DSP cannot run its layers, if it cannot.
   */
  def dspFlnQInfos(flnId: String): DspQInfo = {
    val fln = flnById(flnId)
    val inQs = fln.inputs.toList.map { in =>
      val from = flnGraph.inEdges(Node(fln)).collectFirst { case e: FlnEdge if e.targetLayerIn.index == in.index => e.sourceLayerOut.actual }
      (DspLayerAdvisor.inputQtype(in.actual, from), Option.empty[QTypeAdvisorAction])
    }
    val outEdges = flnGraph.outEdges(Node(fln)).collect(FlnNet.actualPorts)
    val outQs: List[Xtype] = fln.nodesByOrder().flatMap { l =>
      outEdges.collect { case (o, i) if o.layer == l => DspLayerAdvisor.outputQtype(o, i) } ++
        (if (l.hasScratch) List(Scratch.scratchLo(l).qtype()) else Nil)
    }
    val errors = fln.nodesByOrder().flatMap(DspLayerAdvisor.unsupported)
    DspQInfo(inQs, outQs, Option.when(errors.nonEmpty)(errors))
  }

  /** The graph without the Flns whose layers all match one of the types, and without their edges. */
  def cleanTypes(types: Set[TypeMatcher[Layer, _ <: Layer]]): GraphLike[Fln] =
    LayerNet.keepNodes(flnGraph, n => !n.t.nodesByOrder().forall(l => types.exists(_.matches(l))))
}

object FlnNet {
  private[net] def tensorBytes(td: TensorDesc): Int = {
    val bytes = td.shape.product * (if (td.qtype.isFloat) 4 else (td.qtype.nbits + 7) / 8)
    (bytes + 31) / 32 * 32
  }

  private[net] val flnPorts: PartialFunction[Edge[Fln], (LayerOut, LayerIn)] = {
    case e: FlnEdge => (e.sourceLayerOut, e.targetLayerIn)
  }

  /** The inner ports an Fln edge stands for. */
  private val actualPorts: PartialFunction[Edge[Fln], (LayerOut, LayerIn)] = {
    case e: FlnEdge => (e.sourceLayerOut.actual, e.targetLayerIn.actual)
  }

  /** One SingletonFln per layer, named by the layer's id, and one FlnEdge per LayerEdge. */
  def fromLayerGraph(net: LayerNet): FlnNet = {
    val g = net.layerGraph()
    val flns: Map[Layer, Fln] = g.nodesVals().map(l => l -> SingletonFln(l, l.id())).toMap
    val edges = g.edges().collect(LayerNet.layerPorts).map { case (o, i) =>
      FlnEdge(flns(o.layer).outputs(o.index), flns(i.layer).inputs(i.index))
    }
    FlnNet(net.name, Graph[Fln](edges, g.nodesVals().map(l => Node(flns(l)))), net.axisConvention, net.networkId, net.metadata)
  }

  /**
   * The graph of these edges and of the map's layers, with the map applied (layers missing from it
   * stay) and each edge re-made by mkEdge on the same port indices.
   */
  def replaceLayersByMap(edges: List[LayerEdge], old2New: Map[Layer, Layer])
                        (mkEdge: ((LayerOut, LayerIn)) => Edge[Layer]): Graph[Layer] = {
    val nodes = (edges.flatMap(e => List(e.layerSourceOut.layer, e.layerTargetIn().layer)) ++ old2New.keys.toList.sortBy(_.id())).distinct
    LayerNet.rewire(edges.map(e => (e.layerSourceOut, e.layerTargetIn())), nodes, l => old2New.getOrElse(l, l))(mkEdge)
  }
}
