/*
 * Builds a text graph of a net for display. Edges into DevNull layers are dropped, and the
 * remaining nodes are sorted topologically. Every node except Const nodes becomes a
 * NetronFlnNodeModel. A node's memory use is the summed dynamic size of its distinct outputs, and
 * the nodes with the largest use are named in a final layer built from the memory report.
 * parseGraph joins the node texts and that layer.
 */
package altair.dnn.convert.net.replace.netron

import altair.dnn.common.allocation.FlnScheduleLike
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.{Fln, FlnEdge, FlnNet, SingletonFln}
import altair.graph.lib.graph.{GraphLike, Graph, Node}

case class NetronGraphModel(flnNet: FlnNet, flnSchedule:FlnScheduleLike, memReport:String) {

  val name: String = flnNet.name

  /**
   * Looks up each output's tid in the net's memory info; an empty list sums to 0.
   */
  def dynamicSize(outs: List[LayerOut]): Int = outs.map(out => flnNet.memInfoPerLayerOut(out.tid).dynamicSize).sum

  val originalFlnGraph: GraphLike[Fln] = flnNet.flnGraph

  val flnGraph: GraphLike[Fln] = {
    // edges leading into DevNull layers are dropped
    def isInteresting(flnNode:Node[Fln]):Boolean = flnNode.t match {
      case SingletonFln(DevNull(_)) => false
      case _ => true
    }
    val filteredEdges = originalFlnGraph.edges.collect { case edge: FlnEdge if isInteresting(edge.target) => edge }
    Graph(filteredEdges)
  }
  /**
   * Both the node models and the memory maximum follow this single sort order.
   */
  val sortedFlns: List[Node[Fln]] = flnGraph.topoSort

  /**
   * Const nodes stay in the graph, but they get no node model and are left out of the memory
   * maximum.
   */
  def isInteresting(flnNode: Node[Fln]): Boolean = flnNode.t match {
      case SingletonFln(_: Const) => false
      case _ => true
    }

  val flns: List[NetronFlnNodeModel] = for (flnNode <- sortedFlns if isInteresting(flnNode))
    yield NetronFlnNodeModel(flnGraph, flnSchedule, flnNode, dynamicSize)

  def _mem(n: Node[Fln]): Int = {
    val outputs: List[LayerOut] = flnGraph.outEdges(n).collect { case edge: FlnEdge => edge.sourceLayerOut.actual }.distinct.sortBy(layerOut => layerOut.index).reverse
    dynamicSize(outputs)
  }

  /**
   * This needs at least one non-Const node, because max throws on an empty list.
   */
  val maxSize: Int = sortedFlns.filter(isInteresting).map(_mem).max
  /**
   * Several nodes can tie at maxSize, and all of their ids are kept in sort order.
   */
  val maxNodes: List[String] = sortedFlns.filter(isInteresting).filter(layer => _mem(layer) == maxSize).map(_.t.id)

  private def parseMemReport():String = {
    // Relies on the report layout: the third brace block holds summary entries, whose last entry
    // is dropped, and the fourth block holds entries up to its closing brace. Fixed 4- and
    // 8-character prefixes are cut from each entry.
    val blocks = memReport.split('{')
    val summaryEntries = blocks(2).split(",\n")
    val list = summaryEntries.slice(0, summaryEntries.length - 1).toList.map(s => s.substring(4))
    val lines = list ::: blocks(3).split('}')(0).split(",\n").toList.map(s => s.substring(8))

    def parseLine(line: String): String ={
      val parts = line.split(':')
      val first = parts(0).replace("\"", "").replace(" ", "")
      val second = {
        // Example: "Total": 1024 gives the value " 1024", which has no quote and is at least 3
        // characters long, so it becomes Total: "1024".
        if (parts(1).contains("\"") || parts(1).length < 3) {parts(1).stripPrefix(" ")}
        else {"\"" + parts(1).substring(1) + "\""}
      }
      // Keys starting with Name yield empty strings, and distinct merges these into at most one
      // blank line.
      if(first.startsWith("Name"))
        ""
      else
        first + ": " + second
    }

    s"""|layer{
        |  name: "$name"
        |  type: "MemoryReport"
        |  scale_param {
        |   ${lines.map(parseLine).distinct.mkString("\n    ")}
        |   LargestLayer: "${maxNodes.mkString(",")}"
        |  }
        |}""".stripMargin
  }
  def parseGraph(): String = {

    s"""|name: "ExampleCorp"
        |${flns.map(n => n.parseNode()).mkString("\n")}
        |${parseMemReport()}
        |""".stripMargin

  }

}
