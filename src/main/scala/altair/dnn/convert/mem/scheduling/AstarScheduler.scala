package altair.dnn.convert.mem.scheduling

import altair.dnn.common.model.layers.Layer
import altair.dnn.common.model.net.Fln
import altair.dnn.common.model.layers._
import altair.dnn.convert.memorymanager.bpgraph._
import altair.dnn.convert.memorymanager.schedule._
import uni_extensions.logging.LoggingKt.Logger

import scala.annotation.tailrec

// a recursive, functional-style algorithm for building a schedule from a MemoryGraph
case class AstarScheduler(memoryGraph: MemoryGraph[Layer, TensorMemoryElement], astarIterations: Int, astarSteps: Int, astarMargin: Double) {

  // since these specific types of edges occur often in the code they are aliased here
  type LayerEdgeAb = EdgeAb[Layer,TensorMemoryElement]
  type LayerEdgeBa = EdgeBa[Layer,TensorMemoryElement]

  /**
    *
    * ABSTRACTION FOR GRAPH TYPE USED IN THE FOLLOWING CODE
    * -- it's nodes are Layers or TensorMemoryElements and its edges are EdgeAb[Layer,TensorMemoryElement] or
    * EdgeBa[Layer,TensorMemoryElement]
    *
    */

  /**
    * Returns the inDegree of a given node
    * @param node a BpNode included in this.graph
    * @return the inDegree of node
    */
  def inDegree(node: BpNode)     : Int = node match {
    case a: NodeA[Layer] => memoryGraph.parents(a).size
    case b: NodeB[TensorMemoryElement] => memoryGraph.parents(b).size
    // Only NodeA[Layer] and NodeB[TensorMemoryElement] are supported. Any other BpNode aborts
    // scheduling.
    case _ => throw new Exception("Astar Scheduling : unexpected node type")
  }

  /**
    * Returns the outDegree of a given node
    * @param node a BpNode included in memoryGraph
    * @return the outDegree of node
    */
  def outDegree(node: BpNode)    : Int = node match {
    case a: NodeA[Layer] => memoryGraph.children(a).size
    case b: NodeB[TensorMemoryElement] => memoryGraph.children(b).size
    case _ => throw new Exception("Astar Scheduling : unexpected node type")
  }

  /**
    * Graph search algorithm that finds and returns all adjacent nodes and edges that satisfy a given condition in the graph
    * @param isExpandable       a function that takes a NodeA and returns a Boolean, used to specify the expansion criteria
    * @param accumulate         a function that takes in a NodeA and two IndexedSeqs of edges and returns a tuple of
    *                           type (NodeA[Layer], IndexedSeq[LayerEdgeAb] IndexedSeq[LayerEdgeBa]). This function returns
    *                           the next node in the search, and the two input edge IndexedSeqs with a new element added to them
    * @param nodeA              the current node
    * @param accAb              IndexedSeq of previously found edgesAb
    * @param accBa              IndexedSeq of previously found edgesBa
    * @return                   tuple of form (IndexedSeq[LayerEdgeAb],IndexedSeq[LayerEdgeBa]) contains edges that were found to satisfy isExpandable
    */
  @tailrec
  private def expandRec(isExpandable:NodeA[Layer] => Boolean, accumulate:(NodeA[Layer], IndexedSeq[LayerEdgeAb],IndexedSeq[LayerEdgeBa])
    => (NodeA[Layer], IndexedSeq[LayerEdgeAb], IndexedSeq[LayerEdgeBa]))
               (nodeA: NodeA[Layer],
                accAb: IndexedSeq[LayerEdgeAb] = IndexedSeq.empty[LayerEdgeAb],
                accBa: IndexedSeq[LayerEdgeBa] = IndexedSeq.empty[LayerEdgeBa])
  : (IndexedSeq[LayerEdgeAb],IndexedSeq[LayerEdgeBa]) = {
    // Recursion stops only when isExpandable returns false. Because of @tailrec, a long strand
    // does not grow the stack.
    if(isExpandable(nodeA)){
      val (nextNode,nextAb,nextBa) = accumulate(nodeA, accAb, accBa)
      expandRec(isExpandable,accumulate)(nextNode,nextAb,nextBa)
    }
    else {
      (accAb, accBa)
    }
  }

  /**
    *
    * OFFSHOOT TRAIT AND ASSOCIATED FUNCTIONS
    *
    */

  /**
    * A graph offshoot is a simply connected subgraph terminating in an uninterrupted string of degree-1 nodes that are
    * connected to the main portion of the graph The purpose of the GraphOffshootRemoval class is to remove these
    * offshoots in order to simplify the task for the AstarSolver.
    */
  trait Offshoot{
    //graph is the graph that this offshoot came from
    val graph: MemoryGraph[Layer, TensorMemoryElement]
    val seed  : NodeA[Layer]                            //seed is the initial NodeA used to find the offshoot
    val edgesAb: IndexedSeq[LayerEdgeAb]    //edgesAb and edgesBa form the strand of uninterrupted 1-degree nodes
    val edgesBa: IndexedSeq[LayerEdgeBa]

    /**
     * Each expansion step adds exactly one Ab edge and one Ba edge, so both sequences have the
     * same length. An offshoot is empty exactly when the seed itself was not expandable.
     */
    lazy val isEmpty : Boolean = edgesAb.isEmpty || edgesBa.isEmpty
    lazy val nonEmpty: Boolean = !this.isEmpty

  }

  object Offshoot {
    //constructs a ForwardOffshoot using the provided seed NodeA
    def expandForward (seed: NodeA[Layer], fullGraph: MemoryGraph[Layer, TensorMemoryElement]): ForwardOffshoot = {
      ForwardOffshoot(seed,fullGraph)
    }
    //constructs a BackwardOffshoot using the provided seed NodeA
    def expandBackward(seed: NodeA[Layer], fullGraph: MemoryGraph[Layer, TensorMemoryElement]):BackwardOffshoot = {
      BackwardOffshoot(seed,fullGraph)
    }
  }

  /**
    * ForwardOffshoots terminate in an uninterrupted string of source nodes and are connected to the main graph via a
    * single target node
    */
  case class ForwardOffshoot(seed: NodeA[Layer],graph:MemoryGraph[Layer, TensorMemoryElement]) extends Offshoot{

    /**
     * seed and graph are constructor parameters, so they are already set when this expansion runs
     * during construction.
     */
    val (edgesAb,edgesBa) = expandRec(isExpandableForward,accumulateForward)(seed)

    /**
      * Returns whether or not nodeA is expandable w.r.t. ForwardOffshoots
      * @param nodeA a NodeA of this.graph
      * @return true if nodeA has an inDegree of at most 1 and an outDegree of exactly 1
      */
    def isExpandableForward(nodeA: NodeA[Layer]): Boolean = {
      // The && short-circuits, so adjB (which calls head) runs only once outDegree(nodeA) == 1
      // guarantees an outgoing edge exists.
      outDegree(nodeA) == 1 && inDegree(nodeA) <= 1 &&          // make sure node A connects forward in a simple line
      outDegree(adjB(nodeA)) == 1 && inDegree(adjB(nodeA)) == 1 // make sure node B connects backward in a simple line
    }

    /**
      * Returns the NodeB adjacent to the specified NodeA
      * @param nodeA a NodeA of this.graph
      * @return the NodeB connected to nodeA
      */
    def adjB(nodeA: NodeA[Layer]): NodeB[TensorMemoryElement] = {
      this.graph.outEdgesAb(nodeA).head.target
    }

    //for use in expandRec
    private def accumulateForward(nodeA: NodeA[Layer],
                                  accAb:IndexedSeq[LayerEdgeAb] = IndexedSeq.empty[LayerEdgeAb],
                                  accBa:IndexedSeq[LayerEdgeBa] = IndexedSeq.empty[LayerEdgeBa]
                                 ): (NodeA[Layer],IndexedSeq[LayerEdgeAb],IndexedSeq[LayerEdgeBa]) = {
      val currentEdgeAb  = this.graph.outEdgesAb(nodeA).head
      val adjacentEdgeBa = this.graph.outEdgesBa(currentEdgeAb.target).head
      val nextNode = adjacentEdgeBa.target
      (nextNode, accAb ++ IndexedSeq(currentEdgeAb), accBa ++ IndexedSeq(adjacentEdgeBa))
    }
  }

  /**
    *  BackwardOffshoots terminate in an uninterrupted string of target nodes and are connected to the main
    *  graph via a single source node
    */
  case class BackwardOffshoot(seed: NodeA[Layer], graph: MemoryGraph[Layer, TensorMemoryElement]) extends Offshoot{

    val (edgesAb,edgesBa) = expandRec(isExpandableBackward,accumulateBackwards)(seed)

    /**
      * Returns whether or not nodeA is expandable w.r.t. BackwardOffshoots
      * @param nodeA  a NodeA of this.graph
      * @return       true if nodeA has an outDegree of at most 1 and an inDegree of exactly 1
      */
    def isExpandableBackward(nodeA: NodeA[Layer]): Boolean = {
      // The inDegree check comes first so that adjB's head is never taken on an empty edge list.
      inDegree(nodeA) == 1 && outDegree(nodeA) <= 1 &&          // make sure node A connects backward in a simple line
      inDegree(adjB(nodeA)) == 1 && outDegree(adjB(nodeA)) == 1 // make sure node B connects backward in a simple line
    }

    /**
      * Returns the NodeB adjacent to the specified NodeA
      * @param nodeA a NodeA of this.graph
      * @return the NodeB connected to nodeA
      */
    def adjB(nodeA: NodeA[Layer]): NodeB[TensorMemoryElement] = graph.inEdgesBa(nodeA).head.source

    private def accumulateBackwards(nodeA: NodeA[Layer],
                                    accAb : IndexedSeq[LayerEdgeAb] = IndexedSeq.empty[LayerEdgeAb],
                                    accBa : IndexedSeq[LayerEdgeBa] = IndexedSeq.empty[LayerEdgeBa]
                                   ): (NodeA[Layer], IndexedSeq[LayerEdgeAb], IndexedSeq[LayerEdgeBa]) = {
      val currentEdgeBa  = this.graph.inEdgesBa(nodeA).head
      val adjacentEdgeAb = this.graph.inEdgesAb(currentEdgeBa.source).head
      val nextNode       = adjacentEdgeAb.source
      (nextNode, IndexedSeq(adjacentEdgeAb) ++ accAb, IndexedSeq(currentEdgeBa) ++ accBa)
    }

  }

  /**
    * This helper class removes the offshoots before passing the simplified graph to AstarSolver
    * @param fullGraph the full MemoryGraph to be scheduled
    */
  private case class GraphOffshootRemoval( fullGraph: MemoryGraph[Layer,TensorMemoryElement] ) {

    //find all of the offshoots seeded at sourceA nodes in the full graph (Identities that are weights in the network)
    //the placeholder offshoots are put in front and then dropped, so they stay in the graph for the AstarSolver
    lazy val sourcesOffshoots  : IndexedSeq[ForwardOffshoot]        = {
      val sources                 : IndexedSeq[NodeA[Layer]]           = fullGraph.sourcesA
      val (placeholders, theRest) : (IndexedSeq[NodeA[Layer]] ,IndexedSeq[NodeA[Layer]]) =
        // Placeholder sources are Fln layers whose first node by order is a Placeholder. head
        // throws if nodesByOrder is empty.
        sources.partition(l => l.t.isInstanceOf[Fln] && l.t.asInstanceOf[Fln].nodesByOrder.head.isInstanceOf[Placeholder])
      val sourceOffshootsWithPlaceHoldersInFront: IndexedSeq[ForwardOffshoot] =
        placeholders.map(src => Offshoot.expandForward(src, fullGraph)) ++
          theRest.map(src => Offshoot.expandForward(src, fullGraph))

      // Dropping by count works only because the placeholder offshoots were put first. They are
      // still built eagerly, but none of their edges are removed, so placeholder strands stay in
      // the graph for the solver.
      sourceOffshootsWithPlaceHoldersInFront.drop(placeholders.size)
    }
    //find all of the offshoots seeded by the sinkA nodes in the full graph
    lazy val sinksOffshoots  : IndexedSeq[BackwardOffshoot] = {
      // distinct stops a sink listed twice from producing two copies of the same backward
      // offshoot.
      val sinks: IndexedSeq[NodeA[Layer]] = fullGraph.sinksA.distinct
      // With exactly one distinct sink, no backward offshoots are stripped, so that sink's strand
      // stays in the graph the solver sees.
      if(sinks.size == 1) IndexedSeq.empty[BackwardOffshoot] else sinks.map(sink => Offshoot.expandBackward(sink,fullGraph))
    }
    //finally, the simplified output graph with all the offshoots removed
    lazy val resultGraph: MemoryGraph[Layer, TensorMemoryElement] = {
      val edgesAbToRemove : IndexedSeq[LayerEdgeAb] = sourcesOffshoots.flatMap(sOffshoot => sOffshoot.edgesAb) ++
        sinksOffshoots.flatMap(tOffshoot => tOffshoot.edgesAb)
      val oldEdgesAb : IndexedSeq[LayerEdgeAb]     = fullGraph.edgesAb
      // diff removes one matching occurrence per element of edgesAbToRemove, so an edge listed
      // twice removes two copies.
      val newEdgesAb : IndexedSeq[LayerEdgeAb]     = oldEdgesAb.diff(edgesAbToRemove)
      val edgesBaToRemove: IndexedSeq[LayerEdgeBa] = sourcesOffshoots.flatMap(sOffshoot => sOffshoot.edgesBa) ++
        sinksOffshoots.flatMap(tOffshoot => tOffshoot.edgesBa)
      val oldEdgesBa : IndexedSeq[LayerEdgeBa]     = fullGraph.edgesBa
      val newEdgesBa : IndexedSeq[LayerEdgeBa]     = oldEdgesBa.diff(edgesBaToRemove)
      // Only the reduced edge lists are passed, so strand nodes whose edges were all removed do
      // not reach the solver.
      new MemoryGraph[Layer,TensorMemoryElement](newEdgesAb,newEdgesBa)
    }
  }

  /**
    *  Once offshoots have been removed, running Astar will produce a partial schedule.
    *  This function calculates the correct insertion points for the offshoots and does the insertion
    */
  private def insertOffshootsToSchedule( schedule          : List[Layer],
                                         forwardOffshoots : IndexedSeq[ForwardOffshoot],
                                         backwardOffshoots: IndexedSeq[BackwardOffshoot]
                                       ): List[Layer] = {
    // function that loops over all backwardOffshoots and inserts them after the node connecting them to the graph
    @tailrec
    def insertBackwardOffshootsToScheduleRec(offshoots : IndexedSeq[BackwardOffshoot],
                                             accSchedule: List[Layer]
                                            ) : List[Layer] = {
      if( offshoots.isEmpty ){
        accSchedule
      }
      else{
        if(offshoots.head.nonEmpty){
          val currentOffshoot                : BackwardOffshoot   = offshoots.head
          val offshootLayers                 : List[Layer]        = currentOffshoot.edgesBa.map(e => e.target.t).toList
          // Edges were prepended during expansion, so the head edge's source is the node where
          // expansion stopped. That is the node joining the strand to the rest of the graph.
          val nodeAConnectingOffshootToGraph : Layer              = currentOffshoot.edgesAb.head.source.t
          val (before,after)                 : (List[Layer],List[Layer]) =
            // span splits at the first occurrence of the connecting layer, and after.drop(1)
            // removes it so it can be re-added before the strand. For example, [A,C,D] with
            // connecting layer C and strand [X,Y] becomes [A,C,X,Y,D]. If C is absent, C and the
            // strand are appended at the end.
            accSchedule.span(layer => layer != nodeAConnectingOffshootToGraph)

          insertBackwardOffshootsToScheduleRec(offshoots.drop(1), before ++
            List(nodeAConnectingOffshootToGraph) ++ offshootLayers ++ after.drop(1))
        }
        else{
          insertBackwardOffshootsToScheduleRec(offshoots.drop(1), accSchedule)
        }
      }
    }

    // function that loops over all forwardOffshoots and inserts them before the node connecting them to the graph
    @tailrec
    def insertForwardOffshootsToScheduleRec(offshoots: IndexedSeq[ForwardOffshoot],
                                            accSchedule: List[Layer]
                                           ): List[Layer] = {
      if(offshoots.isEmpty){
        accSchedule
      }
      else{
        if(offshoots.head.nonEmpty){
          val currentOffshoot                : ForwardOffshoot  = offshoots.head
          val offshootLayers                 : List[Layer]      = currentOffshoot.edgesAb.map(e => e.source.t).toList
          // Edges were appended during expansion, so the last edge's target is the node where
          // expansion stopped. That is the node joining the strand to the rest of the graph.
          val nodeAConnectingOffshootToGraph : Layer            = currentOffshoot.edgesBa.last.target.t
          val (before,after)                 : (List[Layer], List[Layer]) =
            accSchedule.span(layer => layer != nodeAConnectingOffshootToGraph)

          // The strand goes directly before the connecting layer, and after is kept whole. For
          // example, [A,C,D] with C and strand [S,T] becomes [A,S,T,C,D]. If C is absent, the
          // strand is appended at the end.
          insertForwardOffshootsToScheduleRec(offshoots.drop(1),before ++ offshootLayers ++ after)
        }
        else{
          insertForwardOffshootsToScheduleRec(offshoots.drop(1),accSchedule)
        }
      }
    }

    // Backward strands are inserted after their connecting layer first. Forward strands are then
    // inserted before theirs, working on the already-extended schedule.
    val scheduleWithBackwardOffshoots: List[Layer] =
      insertBackwardOffshootsToScheduleRec(backwardOffshoots, schedule)
    insertForwardOffshootsToScheduleRec(forwardOffshoots, scheduleWithBackwardOffshoots)
  }

  /**
    *  Since running Astar is so time intensive this class allows for configuration and monitoring of the process
    */
  case class AstarSolver(graph: MemoryGraph[Layer, TensorMemoryElement]) {
    def schedule: List[Layer] = {
      val nodesAmount    = this.graph.nodesA.size + this.graph.nodesB.size
      // The step budget scales with graph size. For example, astarSteps 50 over 30 A nodes and 10
      // B nodes gives 2000 steps.
      val stepsLimit     = astarSteps * nodesAmount
      val iterationLimit = astarIterations
      val astarRunner    = new AstarMemoryScheduleRunner

      // reports the progress of the Astar run to the logger
      case class AstarRunnerListener() extends AstarListener {
        val totalSteps = 100
        var iteration  = 0
        var completed  = Array.fill(totalSteps)(0)

        @SuppressWarnings(Array(
          "org.wartremover.warts.Any",
          "org.wartremover.warts.AsInstanceOf"))
        override def handleAstarEvent(event: AstarEvent): Unit = {
          // Start and stop pin the progress bar to 0 and 100, independent of the bucket tracking
          // below.
          if (event.isInstanceOf[AstarStarted]) {
            Logger.setProgress(0, totalSteps)
            Logger.debug("Calculating Schedule: ")
          }
          else if (event.isInstanceOf[AstarStopped]) {
            Logger.setProgress(totalSteps, totalSteps)
            Logger.debug("Schedule Complete")
          }
          else if (event.isInstanceOf[AstarProgress]) {
            // Progress percent is (iteration + cutDepth) / iterationLimit * 100, truncated. For
            // example, iterationLimit 4, iteration 1 and cutDepth 0.5 give 37. Values of 100 or
            // more are ignored, and each bucket is reported at most once because completed is
            // never reset.
            val i = ((1.0 * iteration / iterationLimit + (1.0 / iterationLimit) * event.asInstanceOf[AstarProgress].cutDepth) * totalSteps).toInt
            if (i < totalSteps) if (completed(i) == 0) {
              completed(i) = 1
              Logger.setProgress(i, totalSteps)
            }
          }
          else if (event.isInstanceOf[AstarIteration]) {
            // Progress events use the latest iteration number, so this event must arrive before
            // the progress events of that iteration.
            iteration = event.asInstanceOf[AstarIteration].i
          }
          else {
            Logger.debug("Illegal Astar Event of type " + event.getClass)
          }
        }
      }
      astarRunner.addListener(AstarRunnerListener())

      val astarResult = astarRunner.run(
        memoryGraph    = this.graph,
        aGen           = DummyLayerGen(),
        bGen           = DummyTensorMemoryElementGen(),
        iterationLimit = iterationLimit,
        stepsLimit     = stepsLimit,
        epsilon        = astarMargin
      )

      // produce the schedule - will throw an exception if not found
      astarResult.schedule match {
        // The runner may add generated DummyLayers, and they are removed here so only real layers
        // remain in the schedule.
        case Some(s) => s.filterNot {
          case _: DummyLayer => true
          case _ => false
        }
        // An empty result becomes an exception instead of a partial schedule.
        case _ => throw new Exception("AstarScheduler Failed: no schedule found, try modifying step limit or iteration limit")
      }
    }

    /**
      * Dummy layer is used as a insertion token for the Astar memory scheduler; dummy layers are filtered out of
      * the resulting schedule
      */
    case class DummyLayer(index: Int) extends Identity("dummy"+index){}

    /**
      * Dummy Layer Gen produces new DummyLayers when needed for the Astar memory scheduler
      */
    case class DummyLayerGen()            extends Generator[Layer]{
      override def gen(index: Int): DummyLayer         = DummyLayer(index)
    }

    /**
      * Dummy tensor memory element acts as a utility type for the Astar memory scheduler
      */
    case class DummyTensorMemoryElementGen() extends Generator[TensorMemoryElement]{
      override def gen(index: Int): TensorMemoryElement = TensorMemoryElement(0,index)
    }
  }

  /**
   * This is a strict val, so constructing an AstarScheduler runs offshoot removal, the full A*
   * search and reinsertion immediately. Removal must run first so the solver sees the reduced
   * graph, and the same removal data is then used to restore the strands.
   */
  val schedule: List[Layer] = {
    val offshootRemovalData   = GraphOffshootRemoval(memoryGraph)
    val offshootsRemovedGraph = offshootRemovalData.resultGraph
    val partialAstarSchedule  = AstarSolver(offshootsRemovedGraph).schedule
    insertOffshootsToSchedule(partialAstarSchedule,
      offshootRemovalData.sourcesOffshoots,
      offshootRemovalData.sinksOffshoots)
  }

}
