package altair.dnn.convert.memorymanager.bpgraph

/**
  * BP node
  */
trait BpNode {
  // Content of the node
  val t: Any
}
