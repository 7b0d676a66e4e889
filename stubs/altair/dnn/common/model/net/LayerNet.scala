/*
 * Stand-in for the outside DNN model library (altair.dnn.common.model.net): the layer-level network
 * and its edges, written from the converter's callers.
 */
package altair.dnn.common.model.net

import altair.dnn.common.model.layers.{Const, Layer, LayerIn, LayerOut}
import altair.graph.lib.graph.{Edge, Graph, GraphLike, Node}
import uni.model.model.uni.layer.DataFormat

import scala.collection.mutable

/** An edge between two ports of a network. */
trait NetworkEdge[+T] extends Edge[T]

/** A tensor running from an output port to an input port; equal by the two ports. */
class LayerEdge(val layerSourceOut: LayerOut, targetIn: LayerIn) extends NetworkEdge[Layer] {
  def layerTargetIn(): LayerIn = targetIn
  def source: Node[Layer] = Node(layerSourceOut.layer)
  def target: Node[Layer] = Node(targetIn.layer)
  override def targetPort: Int = targetIn.index

  override def equals(o: Any): Boolean = o match {
    case e: LayerEdge => e.layerSourceOut == layerSourceOut && e.layerTargetIn() == targetIn
    case _ => false
  }
  override def hashCode: Int = (layerSourceOut, targetIn).##
  override def toString: String = s"LayerEdge($layerSourceOut -> ${targetIn.layer.id()}:in${targetIn.index})"
}

object LayerEdge {
  def apply(ports: (LayerOut, LayerIn)): LayerEdge = new LayerEdge(ports._1, ports._2)
}

/**
 * A network of layers. Whatever GraphLike it is given, it keeps a Graph (nodes and edges);
 * axisConvention, networkId and metadata are carried along unchanged.
 */
class LayerNet(val name: String, graph: GraphLike[Layer], val axisConvention: DataFormat, val networkId: String,
               val metadata: Map[String, String]) {
  private val g: Graph[Layer] = graph match {
    case x: Graph[Layer @unchecked] => x
    case x => Graph(x.edges(), x.nodes())
  }

  def layerGraph(): GraphLike[Layer] = g
  /** The same net with every layer rebuilt from its producers' current outputs. */
  def refresh(): LayerNet = LayerNet(name, LayerNet.refresh(g), axisConvention, networkId, metadata)
  def clone(name: String): LayerNet = LayerNet(name, g, axisConvention, networkId, metadata)

  /** One message per layer output that is not quantized, or whose ml list fits neither the tensor nor its ml axis. */
  def verifyQuantization(): Seq[String] = g.nodesVals().flatMap(_.outputs).flatMap { lo =>
    val q = lo.qtype()
    if (q.isFloat) Some(s"$lo of ${lo.layer} is not quantized")
    else if (q.ml.size != 1 && !lo.shape.lift(lo.shape.axis(q.mlAxis)).contains(q.ml.size))
      Some(s"$lo of ${lo.layer} has ${q.ml.size} ml values for shape ${lo.shape} and ml axis ${q.mlAxis}")
    else None
  }

  override def toString: String = s"LayerNet($name)"
}

object LayerNet {
  /**
   * The graph with every layer re-cloned in topological order, each input taking the shape (and,
   * with propagateQTypes, the qtype) of the producer's current output; an input without an edge
   * keeps its description. Ids, node order and edge ports are unchanged.
   */
  def refresh(graph: GraphLike[Layer], propagateQTypes: Boolean = false): Graph[Layer] =
    refreshed(graph, propagateQTypes, layerPorts)(p => LayerEdge(p))

  /** Every node replaced by its image (nodes without one stay), edges re-made on the same port indices. */
  def mapNodes(graph: GraphLike[Layer], map: Map[Layer, Layer]): GraphLike[Layer] =
    rewire(graph.edges().collect(layerPorts), graph.nodesVals(), l => map.getOrElse(l, l))(p => LayerEdge(p))

  /** The graph of these edges and of the map's layers, with the map applied (layers missing from it stay). */
  def replaceLayersByMap(edges: List[LayerEdge], old2New: Map[Layer, Layer]): Graph[Layer] =
    FlnNet.replaceLayersByMap(edges, old2New)(p => LayerEdge(p))

  /** The graph without its Const layers and their edges. */
  def cleanLayerGraph(graph: GraphLike[Layer]): Graph[Layer] = keepNodes(graph, n => !n.t.isInstanceOf[Const])

  /** The graph of the nodes that pass keep and of the edges between them. */
  private[net] def keepNodes[T](graph: GraphLike[T], keep: Node[T] => Boolean): Graph[T] = {
    val kept = graph.nodes().filter(keep)
    val keptSet = kept.toSet
    Graph(graph.edges().filter(e => keptSet(e.source) && keptSet(e.target)), kept)
  }

  private[net] val layerPorts: PartialFunction[Edge[Layer], (LayerOut, LayerIn)] = {
    case e: LayerEdge => (e.layerSourceOut, e.layerTargetIn())
  }

  /** A graph of f's images of nodes, with one edge per (out, in) pair, re-made on the images' ports of the same index. */
  private[net] def rewire[T <: Layer](ports: List[(LayerOut, LayerIn)], nodes: List[T], f: T => T)
                                     (mk: ((LayerOut, LayerIn)) => Edge[T]): Graph[T] = {
    def img(l: Layer): T = f(l.asInstanceOf[T])
    Graph[T](ports.map { case (o, i) => mk((img(o.layer).outputs(o.index), img(i.layer).inputs(i.index))) }, nodes.map(n => Node(f(n))))
  }

  private[net] def refreshed[T <: Layer](graph: GraphLike[T], propagate: Boolean, ports: PartialFunction[Edge[T], (LayerOut, LayerIn)])
                                         (mk: ((LayerOut, LayerIn)) => Edge[T]): Graph[T] = {
    val fresh = mutable.HashMap.empty[Layer, T]
    graph.topoSort().foreach { n =>
      val feeds = graph.inEdges(n).collect(ports).map { case (o, i) => i.index -> o }.toMap
      val descs = n.t.inTensorDescs.zipWithIndex.map { case (td, i) =>
        feeds.get(i).fold(td) { o =>
          val src = fresh(o.layer).outputs(o.index).tensorDesc
          if (propagate) src else td.copy(shape = src.shape)
        }
      }
      fresh(n.t) = n.t.clone(descs).asInstanceOf[T]
    }
    rewire(graph.edges().collect(ports), graph.nodesVals(), l => fresh.getOrElse(l, l))(mk)
  }
}
