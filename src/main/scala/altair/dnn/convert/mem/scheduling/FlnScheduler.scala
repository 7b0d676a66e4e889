/*
 * Orders the layers of an Fln graph for execution while keeping memory use low. FlnScheduler drops
 * edges out of singleton Const layers and finds diamonds, which are parallel single-layer chains
 * running from one source into a Concat. It then builds a bipartite memory graph of layers and
 * tensor buffers in which each diamond shrinks to one marker layer. AstarScheduler orders that
 * graph, and the result is expanded again: each diamond's chains replace its marker, and each
 * DevNull is placed right after its producer. Everything runs at construction, because schedule is
 * a strict val that forces the lazy values in turn.
 */
package altair.dnn.convert.mem.scheduling

import altair.dnn.common.allocation.FlnScheduleLike
import altair.dnn.common.model.layers.{Concat, Const, DevNull, Layer, LayerOut}
import altair.dnn.common.model.net.{Fln, FlnEdge, SingletonFln}
import altair.dnn.convert.mem.{DiamondGroup, DiamondGroupResults}
import altair.dnn.convert.memorymanager.bpgraph.{EdgeAb, EdgeBa, NodeA, NodeB}
import altair.dnn.convert.memorymanager.schedule.MemoryGraph
import altair.graph.lib.graph.{Graph, GraphLike, Node}

/**
 * Pairs a net with an ordering of its layers; FlnScheduler below does not extend it.
 */
trait Schedule {
  val nl: Fln
  val schedule: List[Layer]
}

/**
 * The three astar values are passed unchanged to AstarScheduler, and layerOutDynamicSize gives the
 * byte size of every tensor element built here.
 */
case class FlnScheduler(
    graph: GraphLike[Fln],
    layerDynamicSize: Layer => Int,
    layerOutDynamicSize: LayerOut => Int,
    astarIterations: Int,
    astarSteps: Int,
    astarMargin: Double
) extends FlnScheduleLike {

  /**
   * Bundles the kept diamond groups with the memory graph and the A* order.
   */
  lazy val diamondGroupResults: DiamondGroupResults = new DiamondGroupResults(diamondGroups, memoryGraph, astarRes)

  /**
   * With diamonds present, the graph used has each diamond replaced by its marker node; otherwise
   * it is built directly from the cleaned graph.
   */
  lazy val memoryGraph: MemoryGraph[Layer, TensorMemoryElement] = {
    if (diamondGroups.nonEmpty) {
      createDGMemoryGraph()
    } else {
      createMemoryGraph(dynamicGraph)
    }
  }

  lazy val astarRes = {
    // A singleton graph has nothing to order, so its nodes are returned as they are and A* is
    // skipped.
    if (graph.isSingleton()) {
      graph.nodesVals()
    } else {
      AstarScheduler(memoryGraph, astarIterations, astarSteps, astarMargin).schedule
    }
  }

  /**
   * getDiamondGroups returns only Some entries, so get just unwraps them.
   */
  private lazy val diamondGroups = getDiamondGroups(dynamicGraph).map(x => x.get)

  private lazy val dynamicGraph: GraphLike[Fln] = {
    val g = graph match {
      case x: Graph[Fln] => x
      case _ => throw new RuntimeException(f"expecting graph, instead got $graph")
    }
    // Requires the graph to have no loop node; the recursive walks below rely on it being acyclic.
    require(g.findLoopNode().isEmpty, "given graph is not empty")
    // Edges leaving singleton Const layers are dropped. Because the graph is rebuilt from edges,
    // nodes left without any edge disappear with them; a singleton graph, which has no edge, is
    // kept as it is.
    val edgesNoConstants = graph.edges().collect {
      case x: FlnEdge if !isSingletonConst(x.source.t) => x
    }
    val cleanGraph = if (g.isSingleton()) g else Graph(edgesNoConstants)
    require(cleanGraph.nodes().nonEmpty, "clean graph is not empty")
    cleanGraph
  }

  def isSingletonConst(l: Fln): Boolean = l.isSingleton() && l.nodesByOrder.head.isInstanceOf[Const]

  def getDiamondGroups(graph: GraphLike[Fln]): List[Option[DiamondGroup]] = {

    val concatNodes = graph
      .nodes()
      .filter(
        x => x.t.isSingleton() && x.t.nodesByOrder.head.isInstanceOf[Concat]
      )

    // True when every branch has exactly one parent and all branches share it, i.e. the chains
    // have met at a common source.
    def isSrc(level: List[List[Node[Fln]]]): Boolean = {
      level.forall(levelPart => levelPart.size == 1 && levelPart == level.head)
    }

    // A level continues the diamond only if each branch node has one parent, one child and the
    // same kind as the first branch.
    def isValidDiamondLevel(level: List[List[Node[Fln]]], graph: GraphLike[Fln]): Boolean = {
      //TODO: should pass also on multi layer branches where it's intermediate output is used only inside diamond level
      level.forall(
        levelPart =>
          levelPart.size == 1 &&
            graph.children(levelPart.head).size == 1 &&
            graph.parents(levelPart.head).size == 1 &&
            levelPart.head.t.kind() == level.head.head.t.kind()
      )
    }

    @annotation.tailrec
    def recGetDiamondGroup(levelNodes: List[Node[Fln]],
                           acc: List[Node[Fln]],
                           accChains: List[List[Node[Fln]]],
                           graph: GraphLike[Fln],
                           diamondSink: Node[Fln]): Option[DiamondGroup] = {

      // Walks upward one step per call; levelNodes holds one node per branch, in Concat input
      // order.
      val nextLevel = levelNodes.map(graph.parents)
      // Prepending keeps each chain ordered from source side to sink side. For S→A1→B1→C and
      // S→A2→B2→C, the chains grow [[B1],[B2]] then [[A1,B1],[A2,B2]], and the inner nodes end as
      // {A1,A2,B1,B2}.
      val newAccChains = if (accChains == Nil) {
        levelNodes
          .map(List(_))
      } else {
        accChains
          .zip(levelNodes)
          .map(x => x._2 :: x._1)
      }
      //src case
      if (isSrc(nextLevel)) {
        // Source should have single output
        if (nextLevel.head.head.t.outputs.size > 1) {
          None
        } else {
          Some(DiamondGroup(nextLevel.head.head, diamondSink, (levelNodes ++ acc).toSet, newAccChains, layerOutDynamicSize))
        }

      } else {
        if (!isValidDiamondLevel(nextLevel, graph)) {
          None
        } else {
          val nextLevelAsList = nextLevel.map(_.head)
          recGetDiamondGroup(nextLevelAsList, levelNodes ++ acc, newAccChains, graph, diamondSink)
        }
      }
    }

    def getDiamondGroup(diamondSink: Node[Fln], graph: GraphLike[Fln]): Option[DiamondGroup] = {

      // Orders the Concat's incoming sources by the input index they feed, so chain order matches
      // concatenation order.
      val sinkInEdges = dynamicGraph.inEdges(diamondSink)
      val initialLevel = sinkInEdges
        .collect {
          case x: FlnEdge => (x.targetLayerIn.index, x.source)
        }
        .sortBy(_._1)
        .map(_._2)

      recGetDiamondGroup(initialLevel, Nil, Nil, graph, diamondSink)
    }

    //concatenation as diamond sink
    val diamondGroups = concatNodes
      .map(getDiamondGroup(_, graph))
      .filter(_.isDefined)

    // Follows single out-edges forward. It stops with false at a join (several in-edges) or at a
    // node with no out-edges, and returns true at the first fork.
    def hasBranchingOutsideDiamondGroup(node: Node[Fln]): Boolean = {
      if (dynamicGraph.inEdges(node).size > 1) { // allow branch to enter dg
        false
      } else if (dynamicGraph.outEdges(node).size > 1) {
        true
      } else {
        dynamicGraph
          .outEdges(node)
          .collect {
            case x: FlnEdge => x.target
          }
          .exists(n => hasBranchingOutsideDiamondGroup(n))
      }
    }

    // A diamond is dropped when an inner node feeds something outside the diamond and that
    // consumer's path forks before it joins another path.
    val diamondGroupsToExclude = diamondGroups.filter {
      case Some(dg) =>
        // need to filter out diamonds with branching out of diamond

        val validTargetNodes = dg.innerNodes.map(_.t) + dg.end.t
        val noDiamondNode = dg
          .innerNodes
          .flatMap(dynamicGraph.outEdges)
          .collect {
            case x: FlnEdge => x.target
          }
          .filterNot(n => validTargetNodes.contains(n.t))

        noDiamondNode.exists(hasBranchingOutsideDiamondGroup)
      case _ => false
    }

    val filteredDiamondGroups = diamondGroups.diff(diamondGroupsToExclude)

    filteredDiamondGroups.filterNot(x => x.isEmpty)
  }

  def createMemoryGraph(graph: GraphLike[Fln]): MemoryGraph[Layer, TensorMemoryElement] = {
    // Only layer outputs that have at least one consumer edge get a tensor node.
    val layerOutputs = graph
      .nodes()
      .flatMap(graph.outEdges)
      .collect {
        case x: FlnEdge => x.sourceLayerOut
      }
      .toSet

    // Each layer points to the tensors it writes (A to B). Each edge adds tensor-to-consumer (B to
    // A). Both sides build the element from the same LayerOut and size function.
    val newEdgesAb = layerOutputs.map(x => EdgeAb(NodeA(x.layer), NodeB(createTensorMemoryElement(x))))
    val newEdgesBa = graph.edges().collect {
      case x: FlnEdge =>
        EdgeBa(NodeB(createTensorMemoryElement(x.sourceLayerOut)), NodeA(x.target.t))
    }

    new MemoryGraph(newEdgesAb.toIndexedSeq, newEdgesBa.toIndexedSeq)
  }

  def createDGMemoryGraph(): MemoryGraph[Layer, TensorMemoryElement] = {

    val dgNodes = diamondGroups.flatMap(_.innerNodes)
    // Inner diamond layers, and every edge touching them, are left out; the marker edges below
    // stand in for them.
    val nodes = dynamicGraph.nodes().diff(dgNodes)

    val layerOutputs = nodes
      .flatMap(dynamicGraph.outEdges)
      .collect {
        case x: FlnEdge => x.sourceLayerOut
      }
      .toSet

    val newEdgesAb = layerOutputs.map(x => EdgeAb(NodeA(x.layer), NodeB(createTensorMemoryElement(x))))
    val newEdgesBa = dynamicGraph
      .edges()
      .filterNot(e => dgNodes.contains(e.source) || dgNodes.contains(e.target))
      .collect {
        case x: FlnEdge => EdgeBa(NodeB(createTensorMemoryElement(x.sourceLayerOut)), NodeA(x.target.t))
      }

    val edges = diamondGroups.map { x =>
      // The start's single output feeds the marker, whose own tensor has the diamond's
      // scheduleSize and feeds the Concat end.
      val startB = NodeB(TensorMemoryElement(layerOutDynamicSize(x.start.t.output), x.start.t.output))

      val markerA = NodeA(x.markerNode.t)
      val markerB = NodeB(TensorMemoryElement(x.scheduleSize, x.markerNode.t.output))

      val endA = NodeA(x.end.t)

      (EdgeAb(markerA, markerB), (EdgeBa(startB, markerA), EdgeBa(markerB, endA)))

    }

    val (dgEdgesAb, dgEdgesBa) = edges.unzip

    new MemoryGraph(
      newEdgesAb.toIndexedSeq ++ dgEdgesAb,
      newEdgesBa.toIndexedSeq ++ dgEdgesBa.flatMap(x => List(x._1, x._2))
    )
  }

  def createTensorMemoryElement(lo: LayerOut): TensorMemoryElement = TensorMemoryElement(layerOutDynamicSize(lo), lo)

  val schedule: List[Fln] = {

    // Runs the chains one after another in input order, e.g. [A1,B1,A2,B2].
    def diamondScheduleSolver(dg: DiamondGroup): List[Fln] = dg.innerChains.flatten.map(_.t)

    def insertDg(schedule: List[Layer], diamondGroup: DiamondGroup): List[Layer] = {
      val dgSchedule = diamondScheduleSolver(diamondGroup)

      // Splits at the marker and drops it with after.tail, splicing the chains into its slot.
      val (before, after) = schedule.span(l => l != diamondGroup.markerNode.t)
      before ++ dgSchedule ++ after.tail
    }

    def insertDiamonds(schedule: List[Layer]): List[Layer] =
      // Diamonds are expanded one after another in diamondGroups order.
      diamondGroups.foldLeft(schedule)(insertDg)

    // devNull handling

    def filterDevNulls(nodes: List[Layer]): List[Layer] = {
      nodes
        .filter {
          case x: SingletonFln if x.layer.isInstanceOf[DevNull] => true
          case _ => false
        }
    }

    @annotation.tailrec
    def recInsertDevNulls(accRes: List[Layer], devNulls: List[Layer]): List[Layer] = {
      devNulls match {
        case Nil => accRes
        case _ =>
          val currentLayer = devNulls.head
          val currentNode = Node[Layer](currentLayer)

          // The producer is taken from the first in-edge in the constructor graph.
          val previousLayer = graph.inEdges(currentNode).head.source.t

          val splitSchedule = accRes.span(l => l != previousLayer)
          // Re-emits the producer with the DevNull right after it. For [P,X,Y] with parent P this
          // gives [P,D,X,Y].
          val newSchedule = splitSchedule._1 ++ List(previousLayer, currentLayer) ++ splitSchedule._2.tail
          recInsertDevNulls(newSchedule, devNulls.tail)
      }
    }

    val devNulls = filterDevNulls(dynamicGraph.nodesVals())

    val scheduleWithDiamonds = insertDiamonds(astarRes)

    // DevNulls are first removed from the order so that each appears only at its reinserted place.
    val scheduleResult = if (devNulls.isEmpty) scheduleWithDiamonds else recInsertDevNulls(scheduleWithDiamonds.diff(devNulls), devNulls)

    // just in order to type cast
    val res = scheduleResult.map {
      case x: Fln => x
    }

    // Checks that diamond expansion and DevNull insertion restored exactly one entry per node of
    // the cleaned graph.
    require(res.size == dynamicGraph.nodes().size, f"unexpected schedule size expected: ${dynamicGraph.nodes().size}, got: ${res.size}")
    res
  }

}
