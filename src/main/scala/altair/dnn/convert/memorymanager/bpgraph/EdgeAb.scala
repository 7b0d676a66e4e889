package altair.dnn.convert.memorymanager.bpgraph

/**
  * BP edge going A->B
  */
trait EdgeAb[+A, +B] extends BpEdge {
  val source: NodeA[A]
  val target: NodeB[B]
}

object EdgeAb {
  // Simple concrete classes for BP edge A->B
  case class SimpleEdgeAb[+A, +B](
                                   source: NodeA[A],
                                   target: NodeB[B]
                                 ) extends EdgeAb[A, B] {
  }

  /** Create an EdgeAb instance
    *
    */
  def apply[A, B](
                   source: NodeA[A],
                   target: NodeB[B]
                 ): SimpleEdgeAb[A, B] = {
    // The case class gives structural equality, so two edges built from equal endpoints compare
    // equal and hash alike.
    SimpleEdgeAb[A, B](source, target)
  }
}
