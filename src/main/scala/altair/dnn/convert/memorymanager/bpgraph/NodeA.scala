package altair.dnn.convert.memorymanager.bpgraph

/**
  * BP node in set A
  */
trait NodeA[+A] extends BpNode {
  // Content of the node
  val t: A

  /**
   * Prints only the content, so nodes of set A and set B with equal content print alike.
   */
  override def toString(): String = t.toString
}

object NodeA {
  // Simple concrete class of BP node in set A
  case class SimpleNodeA[+A](
                              t: A
                            ) extends NodeA[A] {
  }

  /** Create a NodeA instance
    *
    */
  def apply[A](t: A): SimpleNodeA[A] = {
    SimpleNodeA(t)
  }
}
