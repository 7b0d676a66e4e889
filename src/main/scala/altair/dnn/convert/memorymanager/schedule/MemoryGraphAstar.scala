package altair.dnn.convert.memorymanager.schedule

import altair.dnn.common.model.layers.Layer
import altair.graph.lib.astar.AStar
import scala.math.max
import altair.dnn.convert.memorymanager.bpgraph._

/**
  * Represents the memory state in a program step
  * with the needed memory elements and the corresponding weight.
  * @param elements memory elements in memory
  * @param weight total memory footprint of the cut
  */
case class MemoryElements[B <: MemoryElement](elements:Set[NodeB[B]], weight:Int){
    //used by successor function
    def add(newElement: NodeB[B]):MemoryElements[B] ={
        new MemoryElements(this.elements ++ Set(newElement), this.weight + newElement.t.size)
    }

    def add(newElements: Set[NodeB[B]]):MemoryElements[B] ={
        // The sizes go into a sequence before summing because mapping over a Set would merge equal
        // sizes. For example, two elements of size 4 would add 4 instead of 8.
        new MemoryElements(this.elements ++ newElements, this.weight + newElements.toIndexedSeq.map(_.t.size).sum)
    }
}

case object MemoryElements{
    def apply[B <: MemoryElement]() = empty[B]
    def empty[B <: MemoryElement] = new MemoryElements[B](Set(), 0)
}

/**
  * the Cut represents a program step, where we have
  * a subset of operations executed, and we store in memory the results wecan use from these
  * operations.
  *
  * @param operationsOrder the order how operations happened
  * @param operationsRecord a set of operations that have executed
  * @param memElements the memory elements in memory on the cut
  */
case class Cut[A, B <: MemoryElement](operationsOrder: List[NodeA[A]], operationsRecord: Set[NodeA[A]], memElements: MemoryElements[B]){
    lazy val weight = memElements.weight

    /*we override the equals and hash to evaluate the result only based on the memory
    * elements, the order of the operations is not taken into account.*/
    override def canEqual(a: Any) = a.isInstanceOf[Cut[A, B]]
    /**
     * Equality looks only at the memory contents, so cuts that reach the same memory state by
     * different operation orders count as one search state. Because MemoryElements is a case
     * class, its weight is compared too.
     */
    override def equals(that: Any): Boolean =
        that match {
            case that: Cut[A, B] => this.canEqual(that) && this.memElements == that.memElements
            case _ => false
        }

    /**
     * This must stay consistent with equals, so it hashes only memElements. It is a val, computed
     * once when the cut is built.
     */
    override val hashCode = {
        val prime = 31
        prime*this.memElements.hashCode()
    }
}


class MemoryGraphAstar[A, B <: MemoryElement](memGraph: MemoryGraph[A, B], genA: Generator[A], genB: Generator[B], listeners: List[AstarListener] = Nil) extends AStar.AStarGraph[Cut[A, B]]{

    /**
     * These route children and parents through astarGraph, so the dummy target nodes are visible
     * during the search.
     */
    implicit class nodeBExtended(n: NodeB[B]) {
      def children = astarGraph.children(n)
      def parents= astarGraph.parents(n)
    }

    implicit class nodeAExtended(n: NodeA[A]) {
      def children = astarGraph.children(n)
      def parents= astarGraph.parents(n)
    }

    //=============================================================================================
    // SOURCE
    //=============================================================================================
    /*gets the out edges of the nodes that represent the initial input of the
    program (sources), which lead to the corresponding memory elements.*/
    private val newSrcsEdges = memGraph.sourcesA.collect{case n:NodeA[A] => n}
        .flatMap(src => memGraph.outEdgesAb(src))

    //biggest memory elements first, ties broken by the id of the source layer
    private val srcsEdgesSorted = newSrcsEdges.sortBy{ case ab: EdgeAb[Layer with A, B] => (-ab.target.t.size, ab.source.t.id) }

    //a source with several outputs stands once, at its biggest output
    private val srcsSorted = srcsEdgesSorted.map{ case ab: EdgeAb[NodeA[Layer] with A, B] => ab.source }.distinct

    //the set of memory elements in the in the source of the search graph: every output of every source
    private val newMemoryElements: MemoryElements[B] = {
        MemoryElements.empty[B].add(srcsSorted.flatMap(p => memGraph.children(p)).toSet)
    }

    private val srcCut = new Cut[A, B](
                                operationsOrder = srcsSorted.toList,
                                operationsRecord = srcsSorted.toSet,
                                newMemoryElements)

    //=============================================================================================
    // TARGET
    //=============================================================================================
    //for each sink of the memGraph create one edge to a new dummy memory element
    private val sinksFixAbEdges = memGraph.sinksA.zipWithIndex.map{ case (sink, i) => EdgeAb[A, B](sink, NodeB(genB.gen(-4 - i)))}

    /*single dummy operation that collects all the sinks*/
    private val sinkFixNodeA = NodeA(genA.gen(-4))

    /*map from the dummy memory element of each of the sinks to the single
    dummy operation*/
    private val sinksFixBaEdges = sinksFixAbEdges.map{e => EdgeBa(e.target, sinkFixNodeA)}

    /*single memory element */
    private val targetDummyB = NodeB(genB.gen(-2))

    /*single operation*/
    private val targetDummyA = NodeA(genA.gen(1))

    private val targetDummyB2 = NodeB(genB.gen(-3))

    private val targetDummyA2 = NodeA(genA.gen(2))

    require(targetDummyA != targetDummyA2, "dummy nodes point to the same object, they must be different instances")
    require(targetDummyB != targetDummyB2, "dummy nodes point to the same object, they must be different instances")

    private val edgesForDummyTargetAb = IndexedSeq(EdgeAb(sinkFixNodeA, targetDummyB)) ++
                                        IndexedSeq(EdgeAb(targetDummyA, targetDummyB2))
    /*edges from the dummy memory elements to the dummy operations of the target*/
    private val edgesForDummyTargetBa = IndexedSeq(EdgeBa(targetDummyB, targetDummyA),
                                        EdgeBa(targetDummyB2, targetDummyA2))

    /**
     * A cut equals the target only when its memory is exactly these two dummy elements and its
     * recorded weight is 0.
     */
    private val targetCut = new Cut[A, B](Nil, Set(), new MemoryElements(Set(targetDummyB, targetDummyB2), weight = 0))
    // If the source already equalled the target, the search would end before any operation ran.
    require(targetCut.!=(srcCut)) //the target must differ from the source

    /*take the original mapping and created the complete mapping including the dummy
    nodes, to do that we use the dummy nodes we created at the beginning an match a
    previous sink in the original graph with a new dummy sink*/
    private val abEdges = memGraph.edgesAb
    private val baEdges = memGraph.edgesBa

    val totalAbEdges = abEdges ++ edgesForDummyTargetAb ++ sinksFixAbEdges
    val totalBaEdges = baEdges ++ edgesForDummyTargetBa ++ sinksFixBaEdges

    /*graph to be used in astar, is a memory graph that connects all the
    sinks found on the original graph to a dummy destination*/
    val astarGraph:MemoryGraph[A, B] = new MemoryGraph(totalAbEdges, totalBaEdges)

    /**
      * removes from memory the elements whose consuming operations have all
      * been executed already
      */
    private def cleanMemoryForNextStep(cut: Cut[A, B]): Cut[A, B] = {
        // An element with no consumers passes forall on an empty set, so it is dropped at the
        // first cleaning. The weight is recomputed from what remains.
        val newMemory = cut.memElements.elements.filterNot(b => b.children.forall(cut.operationsRecord(_)))
        new Cut(cut.operationsOrder, cut.operationsRecord, new MemoryElements(newMemory, newMemory.toIndexedSeq.map(_.t.size).sum))
    }

    private var expansionCounter = 0
    def resetExpansionCounter = expansionCounter = 0
    def getExpansionCounter = expansionCounter

    override def expand(currentCut: Cut[A, B]): IndexedSeq[Cut[A, B]] = {
        expansionCounter += 1
        // This reports progress. For example, 8 executed operations in a 20-operation graph report
        // (8 + 2) / 20 = 0.5.
        listeners.foreach(_.handleAstarEvent(AstarProgress((1.0 * currentCut.operationsOrder.size + 2)/astarGraph.nodesA.size)))
        // Freeing memory happens here, not in the successor step. As a result, a cut's weight
        // still counts the inputs consumed by its last operation, which gives the peak for that
        // step.
        val cleanCut = cleanMemoryForNextStep(currentCut)

        /*operations whose input memory elements are all in memory and that have not been executed yet.*/
        def canExpand(operationNode: NodeA[A]):Boolean = {

            operationNode.parents.forall(cleanCut.memElements.elements) &&
                !cleanCut.operationsRecord(operationNode)

        }

        cleanCut.memElements.elements
                            .flatMap(_.children)
                            .filter(canExpand)
                            .toIndexedSeq.sortBy(_.t.toString)
                            .map{ (operationNode:NodeA[A]) =>

                                //we add a node to the list and the record
                                val newOperationOrder = operationNode :: cleanCut.operationsOrder
                                val newOperationRecord = cleanCut.operationsRecord ++ Set(operationNode)

                                //we update elements in memory by adding the new elements that are created
                                //with the new operation
                                val newMemoryElements = cleanCut.memElements.add(operationNode.children.toSet)
                                new Cut(newOperationOrder, newOperationRecord, newMemoryElements)
                            }
    }

    var pivotCounter = 0
    def resetPivotCounter = pivotCounter = 0
    def getPivotCounter = pivotCounter

    /**
      * A pivot in this case is a Cut whose memory elements, after cleaning the memory,
      * are all produced by a single operation.
      */
    override def isPivot(cut: Cut[A, B]):Boolean = {
        val cleanedCut = cleanMemoryForNextStep(cut)
        // This counts the distinct producing operations behind the cleaned memory.
        if(cleanedCut.memElements.elements.flatMap(_.parents).size == 1){
            // The counter rises on every check that returns true, including repeated checks of the
            // same cut.
            pivotCounter += 1
            true
        }else false
    }

    override val source:Cut[A, B] = srcCut

    override val target:Cut[A, B] = targetCut

    override def weight(cut: Cut[A, B]) = cut.weight

    /**
     * The path cost is the peak memory along the schedule, not the sum of the step weights.
     */
    def memAstarAccumulate = (a: Int, b: Int) => max(a, b)
    def memAstarOrdering:Ordering[Int] = implicitly[Ordering[Int]]
    /**
     * The estimate ignores the cut and is the same for every state. For example, a factor of 0.5
     * with a lower bound of 101 gives 50, truncated toward zero.
     */
    def memAstarEstimate(estimateFactor: Double) = (c: Cut[A, B]) => (estimateFactor*memGraph.memoryLowerBoundForSingleOperator).toInt
}
