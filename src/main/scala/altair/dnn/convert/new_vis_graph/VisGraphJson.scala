/*
 * Builds the vis JSON text for a graph from caller-supplied per-node functions. Nodes are sorted
 * by toString and numbered by position, and those numbers serve both as node ids and as edge
 * endpoints. The whole document is assembled eagerly into fileContent when the case class is
 * constructed.
 */
package altair.dnn.convert.new_vis_graph

import altair.dnn.common.model.net._
import altair.graph.lib.graph.{GraphLike, Node => GraphNode, Edge => GraphEdge}
import altair.dnn.common.model.layers._

 case class VisGraphJson[T](g: GraphLike[T],
          desc: GraphNode[T] => String,
          label: GraphNode[T] => String,
          group: GraphNode[T] => String,
          props: GraphNode[T] => String) {
    /**
     * Sorting by toString makes ids repeatable across runs: nodes printing as "b", "a" and "c" get
     * ids 1, 0 and 2.
     */
    val sortedNodes = g.nodes.sortBy(_.toString())
          
    val node2id = sortedNodes.zipWithIndex.map({case (n,i) => (n,i)}).toMap
    
    def getNodeId(node: GraphNode[T]) = " \"id\": " + node2id(node).toString + " "

    def getNodeLabel(node: GraphNode[T]) = " \"label\": \"" + label(node).toString + "\" "

    def getNodeTitle(node: GraphNode[T]) = " \"title\": \"" + label(node).toString + "\" "
    def getNodeGroup(node: GraphNode[T]) = " \"group\": \"" + group(node).toString + "\" "

    def getNodeDescription(node: GraphNode[T]) = " \"name\": \"" + desc(node).toString + "\" "

    def getNodeProperties(node: GraphNode[T]) = " \"properties\": {" + props(node).toString + "} "


    def getNodeComponents(node:GraphNode[T])={

      node.t match {
        // This case is matched before the Fln case, so singleton Flns get the plain string
        // "singleton" rather than a component list.
        case _: SingletonFln => " \"flnComponents\": \"singleton\" "
        case fln:Fln => {
          " \"flnComponents\": [" + fln.nodesByOrder.map(parseInnerLayer).mkString(", ") + "] "
        }
        case layer:Layer =>
          " \"components\": [" + parseInnerLayer(layer) + "] "
      }
    }

    def parseInnerLayer(l:Layer)={
      val name = " \"name\": \"" + l.id + "\" "
      val kind = " \"kind\": \"" + l.kind + "\" "
      val hasScratch = " \"hasScratch\": \"" + l.hasScratch + "\" "
      import NewVisGraphUtils._
      import LayerProps._
      // Gives each inner layer the same IO_Properties object form that getFlnProps gives whole Fln
      // nodes.
      val io_props = " \"IO_Properties\" : {" + getLayerProps(l).mkString(", ") + "} "
      val props = List(name,kind,hasScratch,io_props).mkString(",")
      " {"+props+"}"
    }

    def parseNode(node: GraphNode[T]) = List(getNodeId(node),
                                             getNodeLabel(node),
                                             getNodeTitle(node), 
                                             getNodeGroup(node), 
                                             getNodeDescription(node),
                                             getNodeProperties(node),
                                             getNodeComponents(node)
                                            ).mkString(",")

    val nodes:String = {
      sortedNodes.map(n => s"        {${parseNode(n)} }").mkString(",\n")
    }
      

    /**
     * Edges are ordered by the concatenated source and target strings and numbered edge-0, edge-1
     * and so on in that order.
     */
    val sortedEdges = g.edges.sortBy(e => e.source.toString + e.target.toString)

    def weight(e: GraphEdge[T]) = node2id(e.tail)
    
    val edges = {
      sortedEdges.zipWithIndex.map{
        case (e,id) => 
          // The from value is the tail's node id and the to value is the head's, so both ends must
          // be in g.nodes; otherwise the node2id lookup throws.
          s"""        {"id": "edge-$id", "from": ${node2id(e.tail)}, "to": ${node2id(e.head)}  }"""
      }.mkString(",\n")
    }

    val fileContent =
      s"""
        {
         "nodes" : [ ${nodes}
         ],
         "edges" :

         [  ${edges}
        ]
        }
       """.stripMargin
  }
