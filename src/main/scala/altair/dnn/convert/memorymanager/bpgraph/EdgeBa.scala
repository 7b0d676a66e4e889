package altair.dnn.convert.memorymanager.bpgraph

/**
  * BP edge going B->A
  */
trait EdgeBa[+A, +B] extends BpEdge {
  val source: NodeB[B]
  val target: NodeA[A]
}

object EdgeBa {
  // Simple concrete classes for BP edge B->A
  case class SimpleEdgeBa[+A, +B](
                                   source: NodeB[B],
                                   target: NodeA[A]
                                 ) extends EdgeBa[A, B] {
  }

  /** Create an EdgeBa instance
    *
    */
  def apply[A, B](
                   source: NodeB[B],
                   target: NodeA[A]
                 ): SimpleEdgeBa[A, B] = {
    // As with EdgeAb, equal endpoints give equal edges, so duplicates collapse in sets and maps
    // keyed by edge.
    SimpleEdgeBa(source, target)
  }
}
