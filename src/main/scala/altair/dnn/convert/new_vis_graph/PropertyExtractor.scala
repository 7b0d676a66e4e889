/*
 * Pairs a property name with a per-node getter and renders one JSON member.
 */
package altair.dnn.convert.new_vis_graph

import altair.graph.lib.graph.{Node => GraphNode}

 case class PropertyExtractor[T](propertyName: String, valueGetter: GraphNode[T] => String) {
    def value(node: GraphNode[T]): String = " \"" + propertyName + "\":  " + valueGetter(node) + " "

  }
