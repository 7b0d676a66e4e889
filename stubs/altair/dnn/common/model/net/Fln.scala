/*
 * Stand-in for the outside DNN model library (altair.dnn.common.model.net): fused layer nodes (Flns),
 * their ports and edges, written from the converter's callers.
 */
package altair.dnn.common.model.net

import altair.dnn.common.model.layers.{Breadcrumbs, Layer, LayerIn, LayerOut, LayerOutProxy}
import altair.dnn.common.tensor.{TensorDesc, TensorOutInfo}
import altair.graph.lib.graph.{Graph, Node, SingletonGraph}

/**
 * A group of layers run as one node, itself a Layer. orderedNodes are the inner layers' ids, resolved
 * against layerGraph, so an Fln rebuilt on new instances keeps its order. Its ports stand for the
 * inner inputs not fed by an inner edge and the inner outputs not consumed by one, layer by layer
 * in that order. Flns compare by identity, like layers.
 */
class Fln(val layerGraph: Graph[Layer], val orderedNodes: List[String], flnId: String)
    extends Layer(flnId, IndexedSeq(), IndexedSeq()) {
  private lazy val ordered: List[Layer] = {
    val byId = layerGraph.nodesVals().map(l => l.id() -> l).toMap
    orderedNodes.map(byId)
  }
  def nodesByOrder(): List[Layer] = ordered
  def isSingleton(): Boolean = orderedNodes.size == 1
  /** The inner edges. */
  lazy val edges: List[LayerEdge] = layerGraph.edges().collect { case e: LayerEdge => e }

  private lazy val innerIns: IndexedSeq[LayerIn] = {
    val fed = edges.map(_.layerTargetIn()).toSet
    ordered.flatMap(_.inputs).filterNot(fed).toIndexedSeq
  }
  private lazy val innerOuts: IndexedSeq[LayerOut] = {
    val used = edges.map(_.layerSourceOut).toSet
    ordered.flatMap(_.outputs).filterNot(used).toIndexedSeq
  }
  override def inTensorDescs: IndexedSeq[TensorDesc] = innerIns.map(_.tensorDesc)
  override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = innerOuts.map(_.tensorDesc)
  override lazy val inputs: IndexedSeq[LayerIn] = innerIns.indices.map(i => new FlnIn(this, i, innerIns(i)))
  override lazy val outputs: IndexedSeq[LayerOutProxy] = innerOuts.indices.map(i => FlnOut(this, i, innerOuts(i)))
  override def hasScratch: Boolean = ordered.exists(_.hasScratch)

  /** The Fln with new input descriptions pushed into the inner layers; outputs follow from them. */
  override def clone(newInTensorDescs: IndexedSeq[TensorDesc], outTensorInfo: IndexedSeq[TensorOutInfo], newId: String,
                     breadcrumbs: Option[Breadcrumbs]): Fln = {
    val pushed = ordered.map(l => l -> l.clone(l.inputs.map(in => innerIns.indexOf(in) match {
      case -1 => in.tensorDesc
      case k => newInTensorDescs(k)
    }))).toMap
    Fln(LayerNet.refresh(LayerNet.replaceLayersByMap(edges, pushed)), orderedNodes, newId)
  }

  override def toString: String = s"${getClass.getSimpleName}(${id()})"
}

/** An Fln of one layer; its ports are the layer's, index for index, and its kind is the layer's. */
class SingletonFln(val layer: Layer, flnId: String) extends Fln(SingletonGraph(layer), List(layer.id()), flnId) {
  override def kind(): String = layer.kind()
  override def clone(newInTensorDescs: IndexedSeq[TensorDesc], outTensorInfo: IndexedSeq[TensorOutInfo], newId: String,
                     breadcrumbs: Option[Breadcrumbs]): SingletonFln = SingletonFln(layer.clone(newInTensorDescs), newId)
}

object SingletonFln {
  def unapply(f: SingletonFln): Option[Layer] = Some(f.layer)
}

/** Input port `index` of an Fln, standing for the inner layer's port `actual`. */
private[net] final class FlnIn(fln: Fln, index: Int, override val actual: LayerIn) extends LayerIn(fln, index) {
  override def tensorDesc: TensorDesc = actual.tensorDesc
  override def tid: String = actual.tid
}

/** Output port `index` of an Fln, standing for the inner layer's port `actual`; its toString is actual's tensor id. */
private[net] case class FlnOut(layer: Layer, index: Int, override val actual: LayerOut) extends LayerOutProxy

/** A tensor between two Flns, given by their ports. */
case class FlnEdge(sourceLayerOut: LayerOut, targetLayerIn: LayerIn) extends NetworkEdge[Fln] {
  def source: Node[Fln] = Node(sourceLayerOut.layer.asInstanceOf[Fln])
  def target: Node[Fln] = Node(targetLayerIn.layer.asInstanceOf[Fln])
}
