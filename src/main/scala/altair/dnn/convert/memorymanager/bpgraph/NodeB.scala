package altair.dnn.convert.memorymanager.bpgraph

/**
  * BP node in set B
  */
trait NodeB[+B] extends BpNode {
  // Content of the node
  val t: B

  /**
   * Prints only the content, yet SimpleNodeA and SimpleNodeB with equal content remain unequal.
   */
  override def toString(): String = t.toString
}

object NodeB {
  // Simple concrete class of BP node in set B
  case class SimpleNodeB[+B](
                              t: B
                            ) extends NodeB[B] {

  }

  /** Create a NodeB instance
    *
    */
  def apply[B](t: B): SimpleNodeB[B] = {
    SimpleNodeB(t)
  }
}
