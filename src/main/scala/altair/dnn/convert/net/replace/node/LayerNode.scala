package altair.dnn.convert.net.replace.node

/**
 * A node of a SimpleDirectedGraphNet of uni layers; it is also the id by which the graph is walked.
 */
case class LayerNode(layer: AnyRef)
