/*
 * Wraps the graph and the node functions in a VisGraphJson and returns the JSON text that it
 * assembles.
 */
package altair.dnn.convert.new_vis_graph

import altair.graph.lib.graph.{Node => GraphNode, GraphLike}

object newVisjsUtil {
 def json[T](g: GraphLike[T],
        desc: GraphNode[T] => String,
        label: GraphNode[T] => String,
        group: GraphNode[T] => String,
        props: GraphNode[T] => String,
        isInfererState: Boolean
      ) = {

    val visJson = VisGraphJson(g,desc,label,group,props)
    
    visJson.fileContent
  }
}
