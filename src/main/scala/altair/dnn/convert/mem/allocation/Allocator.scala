/*
 * Places the dynamically sized tensors of a scheduled FlnNet at offsets in one memory region and
 * builds per-layer scheduling and memory reports. Allocator works through a chain of lazy values:
 * it appends an output sync to the schedule, AllocatorHelper turns that into a bipartite
 * MemoryGraph of layers and tensors plus a schedule with scratch sinks inserted, and
 * Cut.createCutList splits it into cuts of tensor elements with a total weight. Tensors that share
 * a cut become segments with overlap constraints. AllocationSolver packs these segments in
 * 1024-byte units with two seeded strategies and keeps the result that needs less memory.
 * AllocatorHelper also converts results back into Allocation values and maps of
 * AllocationDataPerLayer keyed by layer id.
 */
package altair.dnn.convert.mem.allocation

import _root_.allocation.AllocationEntry
import altair.dnn.common.allocation.{
  Allocation,
  AllocationInfo,
  FlnScheduleLike,
  SimpleFlnSchedule,
  TensorIdHelper
}
import altair.dnn.common.errors.{ConversionErrorMessage, DnnRequire}
import uni_extensions.common.allocation.{
  AllocationData,
  AllocationDataPerLayer,
  AllocatorResult,
  CutData,
  CutLayerOut,
  OutputAllocation
}
import altair.dnn.common.model.layers.{
  Const,
  DevNull,
  Layer,
  LayerOut,
  LayerOutProxy,
  Output,
  Placeholder,
  Scratch
}
import altair.dnn.common.model.net.{Fln, FlnEdge, FlnNet, SingletonFln}
import conversion.ConvertNetConfig
import altair.dnn.convert.mem.scheduling.TensorMemoryElement
import altair.dnn.convert.memorymanager.bpgraph.{EdgeAb, EdgeBa, NodeA, NodeB}
import altair.dnn.convert.memorymanager.schedule.MemoryGraph
import altair.dnn.convert.net.replace.flnreplacer.FlnOutputSyncReplacer
import altair.graph.lib.graph.Graph
import scala.jdk.CollectionConverters._

import uni_extensions.logging.LoggingKt.Logger

import scala.util.Random

/**
 * Entry point for one allocation run. Nothing is computed at construction; the first
 * getAllocatorResult call forces the lazy chain, so flnAllocate and its solver run at most once
 * for each instance.
 */
case class Allocator(
    flnNet: FlnNet,
    flnSchedule: FlnScheduleLike,
    dynamicSize: LayerOut => Int,
    cfg: ConvertNetConfig
) {

  /**
   * Progress position read and advanced by AllocatorRunnerListener. It starts at 1 because the
   * listener marks phase 0 as already complete.
   */
  private var allocatorCounter: Int = 1
  /**
   * New listeners are prepended, so events reach them in reverse order of registration.
   */
  private var listeners: List[AllocatorListener] = List()

  /**
   * Every later stage depends on this schedule, which ends with the single output sync node.
   */
  private lazy val scheduleWithSync: FlnScheduleLike =
    AllocatorHelper.getScheduleWithSync(flnNet, flnSchedule, cfg)

  private lazy val allocation: Allocation = flnAllocate(scheduleWithSync)

  /**
   * Built from scheduleWithSync. scheduleWithDN places a scratch sink directly after each Fln that
   * owns scratch tensors.
   */
  private lazy val (scheduleWithDN, memoryGraph) =
    AllocatorHelper.getAllocationScheduleMemoryGraph(
      flnNet,
      scheduleWithSync,
      cfg
    )

  /**
   * Cut.createCutList builds these cuts from the memory graph and the schedule order; they feed
   * the tensor list, the constraints and both lower limits.
   */
  private lazy val graphCuts: List[Cut] =
    AllocatorHelper.getGraphCuts(scheduleWithDN, memoryGraph)

  /**
   * Requires the allocation, so the first call runs the whole solver.
   */
  def getAllocatorResult(): AllocatorResult = {
    val allocationData =
      // Each entry is a (tensor id, AllocationEntry) pair, and only the entry is carried over. The
      // later toSet drops entries that are equal.
      allocation.outputAllocations.map(outputEntry => {
        val entry = outputEntry._2
        new AllocationData(entry.tensorId, entry.addr, entry.size)
      })

    // Tensors with no layerOut are reported with an empty id and an empty tensor id.
    def layerOutOf(tme: TensorMemoryElement): CutLayerOut = {
      val (id, tid) = tme.layerOut match {
        case Some(value) =>
          (value.toString, value.tensorId)
        case _ => ("", "")
      }
      new CutLayerOut(id, tme.size, tid)
    }
    def layerOuts(cut: Cut) =
      cut.memElements.elements.map(node => layerOutOf(node.t)).asJava
    def memorySize(cut: Cut) = cut.memElements.weight
    // The reported index is the number of operations in the cut's layers, not the cut's position
    // in the list.
    def index(cut: Cut) = cut.layers.operationsOrder.size
    // The output sync cut is excluded from the report, because getScheduleWithSync adds that node
    // only for allocation.
    val cutsData = graphCuts
      .filter(c => c.leader().id != Output.OUTPUT_SYNC_NAME)
      .map(c => {
        new CutData(c.leader().id, index(c), memorySize(c), layerOuts(c))
      })

    new AllocatorResult(
      allocationData.toSet.asJava,
      allocation.allocInfo,
      cutsData.asJava
    )
  }

  /**
   * Each tensor that appears in any cut, with duplicates removed, sorted by its string form. This
   * sorted order fixes the segment order, which keeps seeded solver runs reproducible.
   */
  private lazy val tensors: List[TensorMemoryElement] = {
    graphCuts
      .flatMap(cut => cut.memElements.elements.map(node => node.t))
      .distinct
      .sortBy(tensor => tensor.toString)
  }

  /**
   * The identifier is the Option's own toString, so segment ids keep the Some(...) wrapper.
   * Tensors sharing one layerOut collapse to a single key.
   */
  private lazy val tensorLayerOutToIdentifierMap
      : Map[Option[LayerOut], String] = {
    tensors
      .map(tensor => {
        tensor.layerOut -> tensor.layerOut.toString
      })
      .toMap
  }

  /** Maps TensorMemoryElements (nodes in a MemoryGraph cut) to all its immediate dependants- all other TensorMemoryElements that
    * share a cut with it.
    */
  private lazy val tensorConstraintsMap
      : Map[TensorMemoryElement, Set[TensorMemoryElement]] = {

    // Folds over the cuts, adding each cut's full element set to the entry of every member, then
    // removes each tensor from its own set at the end. For example, cuts {a,b} and {b,c} give
    // a->{b}, b->{a,c} and c->{b}. A tensor that only ever appears alone gets an empty set.
    def tensorMapRec(
        accTensorMap: Map[TensorMemoryElement, Set[TensorMemoryElement]],
        remainingCuts: List[Cut]
    ): Map[TensorMemoryElement, Set[TensorMemoryElement]] = {
      if (remainingCuts.isEmpty)
        accTensorMap.map(tensor => (tensor._1, tensor._2 - tensor._1))
      else {
        val currentCut = remainingCuts.head
        // The ++ replaces existing keys, so an element's set grows by union with the earlier value
        // instead of being overwritten.
        val accTensorMapNew = accTensorMap ++ currentCut.memElements.elements
          .map(element =>
            element.t -> (accTensorMap.getOrElse(
              element.t,
              Set.empty
            ) ++ currentCut.memElements.elements
              .map(node => { node.t }))
          )
        tensorMapRec(accTensorMapNew, remainingCuts.drop(1))
      }
    }

    tensorMapRec(Map.empty, graphCuts)
  }

  /** Memory lower bound for executing a single operator of the MemoryGraph. This limit is memory invariant
    * - we cannot assign a memory allocation less than it.
    */
  private lazy val lowerMemoryLimitFln: Int =
    memoryGraph.memoryLowerBoundForSingleOperator

  /**
   * The tensor elements of the heaviest cut. maxCutFirstStrategy handles these segments as a
   * separate group.
   */
  private lazy val maxCutTensors: Set[TensorMemoryElement] =
    maxCut.memElements.elements.map(node => node.t)
  /**
   * maxBy throws on an empty cut list. When several cuts share the top weight, the first one is
   * chosen.
   */
  private lazy val maxCut: Cut = graphCuts.maxBy(cut => cut.memElements.weight)

  /** Weight of the heaviest cut in the MemoryGraph. This limit is memory invariant - we cannot assign a memory
    * allocation less than it.
    */
  private lazy val lowerMemoryLimitCut: Int = maxCut.memElements.weight

  /**
   * Builds one NamedSegment per sorted tensor, in unscaled bytes. Every other tensor that shares a
   * cut with it becomes an overlap constraint.
   */
  private lazy val segments
      : IndexedSeq[NamedSegment] = {

    def createOverlapConstraints(
        memoryElement: TensorMemoryElement,
        dependants: Set[TensorMemoryElement]
    ) = {
      // Each constraint names the dependant's segment id with a Section at offset -size and length
      // size plus the dependant's size. For example, sizes 4 and 6 give Section(-4, 10).
      dependants.map(dep =>
        OverlapConstraint(
          tensorLayerOutToIdentifierMap(dep.layerOut),
          Section(
            -memoryElement.size,
            memoryElement.size + dep.size
          )
        )
      )
    }

    def segmentCreate(memoryElement: TensorMemoryElement) = {
      NamedSegment(
        memoryElement,
        tensorLayerOutToIdentifierMap(memoryElement.layerOut),
        memoryElement.size,
        createOverlapConstraints(
          memoryElement,
          tensorConstraintsMap(memoryElement)
        ).toList
      )
    }

    tensors
      .map(tensor => {
        segmentCreate(tensor)
      })
      .toIndexedSeq
  }

  /**
   * Reverses the segment id back to its LayerOut for createSolverResult. The .get throws for any
   * tensor that has no layerOut.
   */
  private lazy val segmentsToLayerOutMap: Map[String, LayerOut] = {
    segments
      .map(segment =>
        segment.id -> segment.tensorMemoryElement.layerOut.get
      )
      .toMap
  }

  /**
   * Fails with IllegalArgumentException unless the order is lowerFlnLimit <= lowerCutLimit <=
   * requiredMemorySize. The logged percentages use integer division, so a lowerFlnLimit of zero
   * throws ArithmeticException. For example, 12288 against 10240 logs 120%.
   */
  private def checkMemorySizeVsLimits(
      requiredMemorySize: Int,
      lowerFlnLimit: Int,
      lowerCutLimit: Int
  ): Unit = {
    require(
      requiredMemorySize >= lowerCutLimit,
      s"expecting requiredMemorySize >= lowerCutLimit but $requiredMemorySize < $lowerCutLimit"
    )
    require(
      lowerCutLimit >= lowerFlnLimit,
      s"expecting lowerCutLimit >= lowerBoundLimit but $lowerCutLimit < $lowerFlnLimit"
    )
    Logger.debug(s"Required RT: $requiredMemorySize")
    val diffLbl = (requiredMemorySize * 100) / lowerFlnLimit
    val diffLcl = (requiredMemorySize * 100) / lowerCutLimit
    Logger.debug(s"Lower bound limit: $lowerFlnLimit ($diffLbl%)")
    Logger.debug(s"Lower cut limit: $lowerCutLimit ($diffLcl%)")
  }

  /**
   * Holds locations in unscaled bytes and the memory needed, also in bytes, after scaleUp.
   */
  private case class SolverResult(
      locations: List[(LayerOut, Location)],
      runtimeMemory: Int
  )

  /**
   * Both strategies share one solver instance, and with it one Random and one SegmentAssigner. The
   * random draws used by the second strategy therefore depend on the first strategy having run
   * before it.
   */
  private object AllocationSolver {
    private val allocationSolver = new AllocationSolver

    def maxCutStrategy(iterations: Int = 50): SolverResult = {
      allocationSolver.maxCutFirstStrategy(iterations)
    }

    def randomStrategy(iterations: Int = 50): SolverResult = {
      allocationSolver.randomStrategy(iterations)
    }
  }

  /**
   * Constructing this class reads segments, maxCutTensors and lowerMemoryLimitCut, so it forces
   * the cut computation.
   */
  private class AllocationSolver {

    private val vanillaSegments = segments
    /**
     * A fixed seed makes repeated runs over the same input produce the same assignment.
     */
    private val seed = 9
    private val random: Random = new Random(seed)

    private def getMemReq(assignment: Assignment): Int = {
      // Uses only the first instance's highest occupied cell. That cell is 0-based, so one is
      // added before converting back to bytes: maxCell 9 gives 10 * 1024 = 10240.
      scaleUp(assignment.occupation.instances.head._2.maxCell + 1)
    }

    /**
     * Sized from the unscaled segment sizes, at twice their sum.
     */
    private val instanceSize = vanillaSegments.map(s => s.size).sum * 2
    // segments are assigned in units of `scale` bytes
    private val scale = 1024.0
    private def scaleUp(num: Int): Int = (num * scale).toInt
    /**
     * Rounds up, so no segment shrinks below its real size: 1500 bytes become 2 units and 1024
     * become 1.
     */
    private def scaleDown(n: Int): Int = Math.ceil(n / scale).toInt

    private def scaleDownSection(sec: Section): Section = {
      Section(scaleDown(sec.offset), scaleDown(sec.length))
    }

    private def scaleDownConstraints(
        constraints: List[Constraint]
    ): List[Constraint] = {
      // The pattern only covers OverlapConstraint, so any other Constraint subtype would raise a
      // MatchError here.
      constraints.map { case constraint: OverlapConstraint =>
        OverlapConstraint(
          constraint.segment,
          scaleDownSection(constraint.segmentSection)
        )
      }
    }

    private lazy val scaledSegments: IndexedSeq[NamedSegment] = {
      segments.map(segment => {
        NamedSegment(
          segment.tensorMemoryElement,
          segment.id,
          scaleDown(segment.size),
          scaleDownConstraints(segment.constraints)
        )
      })
    }
    /**
     * Must stay lazy, because it reads initialSegmentsToAssign, which is declared further down. A
     * strict val here would be initialized first and see null.
     */
    private lazy val maxCutSegments: List[NamedSegment] =
      scaledSegments
        .filter(segment =>
          maxCutTensors.contains(segment.tensorMemoryElement)
        )
        .toList
        .diff(initialSegmentsToAssign)
    /**
     * Selects the scaled segments produced by SingletonFln nodes that wrap a Placeholder, sorted
     * by id so that their placement order is deterministic.
     */
    private lazy val placeholderSegments: List[NamedSegment] = {
      val placeholderLos =
        scaledSegments
          .map(s => s.lo.get.layer)
          .collect { case fln: SingletonFln => fln }
          .filter(fln => fln.layer.isInstanceOf[Placeholder])
          .flatMap(sfPh => sfPh.outputs)

      scaledSegments
        .filter(ss => placeholderLos.contains(ss.lo.get))
        .sortBy(ss => ss.id)
        .toList
    }

    /**
     * With inputPersistency, placeholder segments are placed first and in a fixed order, and both
     * strategies start from that placement. Otherwise the initial assignment is empty.
     */
    private val initialSegmentsToAssign: List[NamedSegment] =
      if (cfg.inputPersistency) {
        placeholderSegments
      } else {
        List()
      }
    private val segmentAssigner: SegmentAssigner =
      SegmentAssigner(scaledSegments.toList, random, instanceSize)
    private val initialAssignment: Assignment =
      segmentAssigner.assignSegmentsByOrder(initialSegmentsToAssign)

    /**
     * The target is in unscaled bytes, which matches getMemReq after scaleUp. Reaching the
     * heaviest cut's weight stops the search early, since no layout can be smaller.
     */
    private val memoryRequirementTarget: Int = lowerMemoryLimitCut

    private val segmentsRemainingAfterInitial: List[NamedSegment] =
      scaledSegments.diff(initialSegmentsToAssign).toList

    /**
     * The first assignment counts as iteration 1, so at most `iterations` assignments are drawn,
     * and always at least one. With 3 iterations the sequence is: draw the initial one, then
     * rec(1) draws, rec(2) draws, and rec(3) stops.
     */
    private def getBestAssignment(
        iterations: Int,
        target: Int,
        getAssignment: () => Assignment
    ): Assignment = {

      @scala.annotation.tailrec
      def getBestAssignmentRec(
          i: Int,
          bestSol: Assignment,
          bestSolMemReq: Int
      ): Assignment = {
        // Fires on every recursive entry, including the final one, which gives the progress
        // listener one event per drawn assignment.
        notifyIteration()
        if (i >= iterations || bestSolMemReq <= target) {
          bestSol
        } else {
          val newSol = getAssignment()
          val newSolMemReq = getMemReq(newSol)
          // Ties replace the current best, so the latest assignment among equals is kept.
          if (newSolMemReq <= bestSolMemReq) {
            getBestAssignmentRec(i + 1, newSol, newSolMemReq)
          } else {
            getBestAssignmentRec(i + 1, bestSol, bestSolMemReq)
          }
        }
      }

      val initial = getAssignment()
      getBestAssignmentRec(1, initial, getMemReq(initial))
    }

    /**
     * Places the initial segments first, then hands the heaviest cut's segments to
     * createAssignment separately from all the others.
     */
    private def maxCutFirstStrategy(iterations: Int): SolverResult = {
      val segmentsRemainingAfterMax =
        segmentsRemainingAfterInitial.diff(maxCutSegments)

      def maxCutGetAssignment() = {
        segmentAssigner.createAssignment(
          segmentsRemainingAfterMax,
          maxCutSegments,
          initialAssignment
        )
      }

      val maxCutFirstStrategyAssignment = getBestAssignment(
        iterations = iterations,
        target = memoryRequirementTarget,
        getAssignment = () => maxCutGetAssignment()
      )
      createSolverResult(maxCutFirstStrategyAssignment)
    }

    /**
     * Every segment that is not in the initial placement is passed as one group.
     */
    private def randomStrategy(iterations: Int): SolverResult = {

      def randomAssignment() = {
        segmentAssigner.createAssignment(
          segmentsRemainingAfterInitial,
          initialAssignment = initialAssignment
        )
      }

      val randomStrategyAssignment = getBestAssignment(
        iterations = iterations,
        target = memoryRequirementTarget,
        getAssignment = () => randomAssignment()
      )
      createSolverResult(randomStrategyAssignment)
    }

    private def createSolverResult(assignment: Assignment): SolverResult = {
      // Computed from the scaled assignment, so the runtime memory comes out as a multiple of
      // 1024.
      lazy val requiredMemorySize = getMemReq(assignment)
      val downScaledLocations = assignment.locations

      def segmentToLayerOutMapper(segment: String) = {
        segmentsToLayerOutMap(segment)
      }

      // Converts the offset back to bytes and keeps the instance unchanged: offset 3 becomes 3072.
      def locationMapper(
          allocation: (String, Location)
      ): (LayerOut, Location) = {
        (
          segmentToLayerOutMapper(allocation._1),
          Location(allocation._2.instance, scaleUp(allocation._2.offset))
        )
      }

      val normalScaledLocations: List[(LayerOut, Location)] =
        downScaledLocations
          .map(locationMapper)
          .toList

      SolverResult(normalScaledLocations, requiredMemorySize)
    }
  }

  /**
   * Runs only once, through the lazy allocation. The random strategy runs before max-cut because
   * of the shared Random. Both strategies take their iteration count from the same config value,
   * which matches the progress listener's assumption.
   */
  private def flnAllocate(flnSchedule: FlnScheduleLike): Allocation = {
    val maxCutIterations = cfg.zapScheduler.getIter()
    val randomIterations = cfg.zapScheduler.getIter()
    // The listener must be registered before notifyStart, so that it sees the start event.
    addListener(new AllocatorRunnerListener())
    notifyStart()

    val results = List(
      AllocationSolver.randomStrategy(iterations = randomIterations),
      AllocationSolver.maxCutStrategy(iterations = maxCutIterations)
    )

    // minBy keeps the first result on a tie, which favours the random strategy.
    val bestResult = results.minBy(res => res.runtimeMemory)

    val requiredDynamicMemory = bestResult.runtimeMemory

    checkMemorySizeVsLimits(
      requiredDynamicMemory,
      lowerMemoryLimitFln,
      lowerMemoryLimitCut
    )

    // Converted to bytes and tensor ids before the limits are recorded.
    val outputAllocations = produceOutputAllocationMap(bestResult.locations)

    val allocationInfo = AllocationInfo(
      requiredDynamicMemory,
      lowerMemoryLimitFln,
      lowerMemoryLimitCut
    )

    notifyEnd()
    new Allocation(
      flnSchedule,
      outputAllocations,
      allocationInfo
    )
  }

  private def produceOutputAllocationMap(
      locations: List[(LayerOut, Location)]
  ): List[(String, AllocationEntry)] = {

    // Scratch tensors are recognised only by the literal id "scratch".
    def isScratch(lo: LayerOut): Boolean = {
      lo.id == "scratch"
    }

    // The entry is keyed by the tensor id of the actual layerOut and sized by the dynamicSize
    // function, not by the solver's size.
    def normalMap(
        out: LayerOut,
        location: Location
    ): (String, AllocationEntry) = {
      out.actual.tensorId -> new AllocationEntry(
        out.actual.tensorId,
        location.offset,
        dynamicSize(out)
      )
    }

    // A scratch tensor is reported under the dev-null tensor id of its layer. Its size comes from
    // the net's scratch size table, looked up by the scratch tensor id.
    def scratchMap(
        out: LayerOut,
        location: Location
    ): (String, AllocationEntry) = {
      val tid = TensorIdHelper.devNullTensorId(out.actual.layer)
      tid.toString -> new AllocationEntry(
        tid.toString,
        location.offset,
        flnNet.scratchDynamicMemSize(
          Scratch.scratchTensorId(out.actual.layer).toString
        )
      )
    }

    locations.map(entry =>
      if (isScratch(entry._1)) {
        scratchMap(entry._1, entry._2)
      } else {
        normalMap(entry._1, entry._2)
      }
    )
  }

  private def notifyStart(): Unit = {
    listeners.foreach(l => {
      l.handleAllocatorEvent(AllocatorStarted())
    })
  }

  private def notifyEnd(): Unit = {
    listeners.foreach(l => {
      l.handleAllocatorEvent(AllocatorStopped())
    })
  }

  private def notifyIteration(): Unit = {
    listeners.foreach(l => {
      l.handleAllocatorEvent(AllocatorIteration())
    })
  }

  def addListener(listener: AllocatorListener): Unit = {
    listeners = listener :: listeners
  }

  /**
   * Converts solver iterations into progress steps. factor stretches short runs, so with fewer
   * than 10 iterations each phase moves the bar 10 steps.
   */
  private case class AllocatorRunnerListener() extends AllocatorListener {

    override def handleAllocatorEvent(event: AllocatorEvent): Unit = {
      event match {
        case _: AllocatorStarted => {
          Logger.debug("Calculating Allocating: ")
        }
        case _: AllocatorStopped => {
          // Marks every phase still pending as done, so the bar reaches its end even when the
          // search stopped early.
          for (i <- completed.indices)
            if (completed(i) == 0) {
              allocatorCounter += 1
              Logger.setProgress(step, totalSteps)
            }
          Logger.setProgress(totalSteps, totalSteps)
          Logger.debug("Allocating Complete")
        }
        case _: AllocatorIteration => {
          // Guards the array index and advances one phase per iteration event. For example, with 5
          // iterations there are 10 phases and 100 total steps, and each event moves to
          // allocatorCounter * 10.
          if (allocatorCounter < phases && completed(allocatorCounter) == 0) {
            completed(allocatorCounter) = 1
            allocatorCounter += 1
            Logger.setProgress(step, totalSteps)
          }
        }
        case _ => {
          Logger.debug("Illegal Allocating Event of type " + event.getClass)
        }
      }
    }

    private val factor =
      if (cfg.zapScheduler.getIter() < 10) 10
      else 1

    /** Assumes that the allocator runs two strategies with the same amount of iterations
      */
    private val phases = cfg.zapScheduler.getIter() * 2

    /** total steps for progress
      */
    private val totalSteps = phases * factor

    private val completed = Array.fill[Int](phases)(0)
    // Phase 0 counts as done from the start, matching the counter's initial value of 1.
    completed(0) = 1

    private def step = {
      allocatorCounter * factor
    }
  }
}

object AllocatorHelper {

  /**
   * Rewrites the net so that it gets an output sync, requires exactly one sink with that name, and
   * appends it after the original schedule. The new schedule refers to the rewritten graph.
   */
  def getScheduleWithSync(
      flnNet: FlnNet,
      flnSchedule: FlnScheduleLike,
      cfg: ConvertNetConfig
  ): FlnScheduleLike = {
    val flnNetWithSync =
      FlnOutputSyncReplacer(cfg.inputPersistency).replace(flnNet)

    val outputSync = flnNetWithSync.flnGraph.sinks.filter(n =>
      n.t.id == Output.OUTPUT_SYNC_NAME
    )
    DnnRequire(
      outputSync.nonEmpty && outputSync.size == 1,
      new ConversionErrorMessage("Did not find output sync")
    )
    val schedule = flnSchedule.schedule ++ List(outputSync.head.t)
    new SimpleFlnSchedule(schedule, flnNetWithSync.flnGraph)
  }

  /**
   * Builds a bipartite graph. A-nodes are Flns, B-nodes are tensors, an Ab edge runs from producer
   * to tensor and a Ba edge from tensor to consumer. Scratch tensors flow into dedicated dev-null
   * Flns.
   */
  def getAllocationScheduleMemoryGraph(
      flnNet: FlnNet,
      flnSchedule: FlnScheduleLike,
      cfg: ConvertNetConfig
  ): (List[Fln], MemoryGraph[Layer, TensorMemoryElement]) = {
    val scheduleWithSync = getScheduleWithSync(flnNet, flnSchedule, cfg)
    lazy val graph = scheduleWithSync.graph
    lazy val schedule = scheduleWithSync.schedule
    var devNulls = Map.empty[String, SingletonFln]

    // Matches an Fln holding a single Const node. Its outputs are left out of dynamic allocation.
    def isSingletonConst(l: Layer): Boolean = l match {
      case fln: Fln
          if fln.isSingleton && fln.nodesByOrder.head.isInstanceOf[Const] =>
        true
      case _ => false
    }

    def createTensorMemoryElement(layerOut: LayerOut) = {
      TensorMemoryElement(flnNet.dynamicMemSize(layerOut), layerOut)
    }
    def createTensorMemoryElementScratch(layer: Layer) = {
      val lo = Scratch.scratchLo(layer)
      TensorMemoryElement(
        flnNet.scratchDynamicMemSize(
          Scratch.scratchTensorId(layer).toString
        ),
        lo
      )
    }

    graph match {
      // The type argument is erased at runtime, so this case only checks that the value is a
      // Graph.
      case g: Graph[Fln] => {

        require(g.findLoopNode().isEmpty, "given graph is not empty")

        // Edges leaving singleton constants are dropped, and nodes reachable only through those
        // edges drop out with them. The result must still contain nodes.
        val dynamicGraph = {
          // we will allocate memory only for the relevant layers in the net, constants memory will be pre-allocated
          val edgesNoConstants = graph.edges.collect {
            case edge: FlnEdge if !isSingletonConst(edge.source.t) => edge
          }
          val cleanGraph = Graph(edgesNoConstants)
          require(cleanGraph.nodes.nonEmpty, "clean graph is not empty")
          cleanGraph
        }

        // Only outputs with at least one consumer edge become tensors. The set keeps one tensor
        // per output even when it has several consumers.
        val layerOutputs = dynamicGraph.nodes
          .flatMap(node => dynamicGraph.outEdges(node))
          .collect { case edge: FlnEdge => edge.sourceLayerOut }
          .toSet

        val newEdgesAb = layerOutputs.map(out => {
          EdgeAb(NodeA(out.layer), NodeB(createTensorMemoryElement(out)))
        })

        // One scratch tensor edge for each inner layer that has scratch, attached to its enclosing
        // Fln.
        val newEdgesAbDN =
          dynamicGraph.nodesVals
            .flatMap(fln => fln.nodesByOrder.map(l => fln -> l))
            .filter(l => l._2.hasScratch)
            .map(l =>
              EdgeAb(NodeA(l._1), NodeB(createTensorMemoryElementScratch(l._2)))
            )

        // Fills devNulls as a side effect, with one entry per Fln id, where a later scratch layer
        // replaces an earlier one. It has to run before scheduleWithDN is built.
        val newEdgesBaDN =
          newEdgesAbDN.map(e => {
            val devNull = Scratch.scratchFln(e.source.t)
            devNulls = devNulls + (e.source.t.id -> devNull)
            EdgeBa(NodeB(e.target.t), NodeA(devNull))
          })

        val newEdgesBa =
          dynamicGraph.edges.collect { case edge: FlnEdge =>
            EdgeBa(
              NodeB(createTensorMemoryElement(edge.sourceLayerOut)),
              NodeA(edge.target.t)
            )
          }

        val memoryGraph = new MemoryGraph[Layer, TensorMemoryElement](
          (newEdgesAb ++ newEdgesAbDN).toIndexedSeq,
          (newEdgesBa ++ newEdgesBaDN).toIndexedSeq
        )

        // Inserts each dev-null Fln directly after the Fln that owns the scratch, so the scratch
        // cut follows the owner's cut.
        val scheduleWithDN: List[Fln] = schedule
          .flatMap(fln => {
            if (devNulls.contains(fln.id)) IndexedSeq(fln, devNulls(fln.id))
            else IndexedSeq(fln)
          })

        (scheduleWithDN, memoryGraph)
      }
      case _ =>
        throw new RuntimeException("expecting graph, instead got " + graph)
    }
  }

  def getGraphCuts(
      scheduleWithDN: List[Fln],
      memoryGraph: MemoryGraph[Layer, TensorMemoryElement]
  ): List[Cut] = {
    Cut.createCutList(
      scheduleWithDN,
      memoryGraph
    )
  }

  def getGraphCuts(
      flnNet: FlnNet,
      flnSchedule: FlnScheduleLike,
      cfg: ConvertNetConfig
  ): List[Cut] = {
    val (scheduleWithDN, memoryGraph) =
      getAllocationScheduleMemoryGraph(flnNet, flnSchedule, cfg)
    Cut.createCutList(
      scheduleWithDN,
      memoryGraph
    )
  }
  /**
   * Rebuilds an Allocation from the Java-side result, keyed by each entry's tensor id.
   */
  def getMemoryManagerAllocation(
      allocatorResult: AllocatorResult,
      scheduleLike: FlnScheduleLike
  ): Allocation = {
    val entries =
      allocatorResult.allocationData.asScala
        .map(ad =>
          new AllocationEntry(
            ad.layerOutId,
            ad.addr,
            ad.size
          )
        )
    val entriesMap = entries.map(e => e.tensorId -> e).toList
    new Allocation(scheduleLike, entriesMap, allocatorResult.allocationInfo)
  }

  private def getAllocationsData(
      allocatorResult: AllocatorResult,
      flnNet: FlnNet,
      scheduleLike: FlnScheduleLike
  ): java.util.Map[String, AllocationDataPerLayer] = {
    val allocation = getMemoryManagerAllocation(allocatorResult, scheduleLike)
    getAllocationsData(allocation, flnNet, scheduleLike)
  }

  /**
   * Reports each scheduled Fln's outputs with static and dynamic sizes and their allocated
   * offsets. Weight and cut lists stay empty.
   */
  def getAllocationsData(
      allocation: Allocation,
      flnNet: FlnNet,
      scheduleLike: FlnScheduleLike
  ): java.util.Map[String, AllocationDataPerLayer] = {

    case class Data(
        layerName: String,
        schedule: Int
    ) {

      val weight: Int = 0
      // TODO: is this original tid or offseted tid?
      var outputs: List[OutputAllocation] = List()
      val cut: java.util.List[String] = List[String]().asJava
      val scratchCut: java.util.List[String] = List[String]().asJava

      def toAllocationsData = {
        new AllocationDataPerLayer(
          schedule,
          weight,
          cut,
          scratchCut,
          outputs.asJava
        )
      }
    }

    // Keyed by tensor id so that output lookups can find their addresses.
    val allOffsets = allocation.outputAllocations
      .map(entry => {
        entry._1.toString -> entry._2
      })
      .toMap

    val allData =
      scheduleLike.schedule.zipWithIndex
        .map(indexedNode => {
          val l = indexedNode._1
          val index = indexedNode._2
          val data = Data(
            layerName = l.id,
            schedule = index
          )

          def outputAllocationFor(
              lo: LayerOutProxy
          ): OutputAllocation = {
            val staticMem = flnNet.staticMemSize(lo.actual)
            val dynamicMem = flnNet.dynamicMemSize(lo.actual)
            // Outputs that received no allocation report an offset of -1.
            val offset = allOffsets.get(lo.tensorId) match {
              case Some(value) => value.addr
              case None        => -1
            }
            new OutputAllocation(
              lo.tensorId,
              lo.layer.id,
              lo.index,
              dynamicMem,
              staticMem,
              offset
            )
          }

          data.outputs = l.outputs.map(outputAllocationFor).toList

          l.id -> data
        })
        .toMap

    val cut: java.util.List[String] = List[String]().asJava
    val scratchCut: java.util.List[String] = List[String]().asJava

    val layerAllocations = allData.values.map(data => {
      data.layerName -> new AllocationDataPerLayer(
        data.schedule,
        data.weight,
        cut,
        scratchCut,
        data.outputs.asJava
      )
    })
    // Each inner node of a multi-node Fln is given the Fln's own data. Any schedule entry that is
    // neither a SingletonFln nor an Fln with several nodes raises a MatchError.
    val flnAllocations =
      scheduleLike.schedule.flatMap {
        case SingletonFln(layer) => None
        case fln: Fln if fln.nodesByOrder.size > 1 =>
          fln.nodesByOrder.map(n =>
            n.id -> allData(fln.id).toAllocationsData
          )
      }

    (layerAllocations ++ flnAllocations).toMap.asJava
  }

  /**
   * Builds per-cut memory data without running the solver. Each entry holds the tensors present in
   * the cut, the scratch cut that follows it, and the output sizes of the cut's leading Fln.
   */
  def getSchedulingAndMemoryData(
      flnSchedule: FlnScheduleLike,
      cfg: ConvertNetConfig,
      flnNet: FlnNet
  ): java.util.Map[String, AllocationDataPerLayer] = {
    val scheduleWithSync = AllocatorHelper.getScheduleWithSync(
      flnNet,
      flnSchedule,
      cfg
    )
    val graphCutsInit = AllocatorHelper.getGraphCuts(
      flnNet,
      scheduleWithSync,
      cfg
    )

    // Reverses the cut list, then drops the leading cuts whose first operation is a singleton
    // Const. Indices are assigned in this reversed order, so [c1,c2,c3] are numbered c3=0, c2=1,
    // c1=2.
    val graphCuts =
      graphCutsInit.reverse.dropWhile(c => {
        c.layers.operationsOrder.head.t match {
          case SingletonFln(_: Const) => {
            true
          }
          case _ => false
        }
      })

    // Maps scratch tensors to their dev-null ids, so that cut ids match the scratch ids produced
    // by outDataPerLayer.
    def tidHelper(layerOut: LayerOut) = {
      if (layerOut.id != "scratch") {
        layerOut.tensorId.toString
      } else {
        TensorIdHelper
          .devNullTensorId(layerOut.layer)
          .toString
      }
    }

    // Static memory is reported as 0 and the offset as null, because no placement is done here.
    def outDataPerLayer(fln: Layer) = {
      def outputAllocation(lo: LayerOut) = {
        new OutputAllocation(
          lo.tensorId,
          lo.layer.id,
          lo.index,
          flnNet.dynamicMemSize(lo),
          0,
          null
        )
      }
      val outputs = fln.outputs.map(outputAllocation)

      val scratch =
        if (fln.hasScratch) {
          fln match {
            case f: Fln =>
              f.nodesByOrder.collect {
                case l: Layer if l.hasScratch => {
                  val lo = Scratch.scratchLo(l)
                  new OutputAllocation(
                    TensorIdHelper.devNullTensorId(l).toString,
                    l.id,
                    lo.index,
                    flnNet.scratchDynamicMemSize(
                      Scratch.scratchTensorId(lo.layer).toString
                    ),
                    0,
                    null
                  )
                }
              }
            case _ => List()
          }
        } else {
          List()
        }

      outputs ++ scratch
    }

    // The weight is the sum of the leading Fln's dynamic output sizes. A tensor without a layerOut
    // throws at .get.
    def buildAllocationPerCut(
        cut: (Cut, Option[Cut]),
        index: Int
    ): AllocationDataPerLayer = {
      cut match {
        case (currentCut: Cut, Some(scratchCut)) => {
          val outs = outDataPerLayer(currentCut.layers.operationsOrder.head.t)
          val cutData =
            currentCut.memElements.elements
              .map(e => tidHelper(e.t.layerOut.get))
              .toList
              .asJava
          new AllocationDataPerLayer(
            index,
            outs.map(o => o.dynamicMemory).sum,
            cutData,
            scratchCut.memElements.elements
              .map(e => tidHelper(e.t.layerOut.get))
              .toList
              .asJava,
            outs.asJava
          )
        }
        case (currentCut: Cut, None) => {
          val outs = outDataPerLayer(currentCut.layers.operationsOrder.head.t)
          val cutData =
            currentCut.memElements.elements
              .map(e => tidHelper(e.t.layerOut.get))
              .toList
              .asJava
          new AllocationDataPerLayer(
            index,
            outs.map(o => o.dynamicMemory).sum,
            cutData,
            List[String]().asJava,
            outs.asJava
          )
        }
        case _ =>
          throw new RuntimeException("allocator cuts - got illegal cut state")
      }
    }

    def isScratchFln(fln: Layer) = {
      fln match {
        case SingletonFln(dn: DevNull) if dn.isScratch => true
        case _                                         => false
      }
    }

    // For example, [A, DN, B], where DN is a scratch sink, becomes [(A, Some(DN)), (B, None)].
    def scratchCutsPacker(_cuts: List[Cut]) = {
      // pairs each cut with the scratch cut that directly follows it, if any
      @scala.annotation.tailrec
      def recCutsDNFilter(
          _cuts: List[Cut],
          filtered: IndexedSeq[(Cut, Option[Cut])]
      ): IndexedSeq[(Cut, Option[Cut])] = {
        if (_cuts.isEmpty) filtered
        else if (
          _cuts.size >= 2 && isScratchFln(_cuts(1).layers.operationsOrder.head.t)
        ) {

          // A scratch cut must follow a cut whose leading Fln has scratch, otherwise an
          // AssertionError is raised.
          assert(
            _cuts(0).layers.operationsOrder.head.t.hasScratch,
            "allocator cuts - expected scratch layer to follow layer with scratch"
          )
          assert(
            isScratchFln(_cuts(1).layers.operationsOrder.head.t),
            "allocator cuts - expected scratch layer to follow layer with scratch"
          )
          recCutsDNFilter(
            _cuts.drop(2),
            filtered ++ IndexedSeq((_cuts.head, Some(_cuts(1))))
          )
        } else {
          recCutsDNFilter(_cuts.tail, filtered ++ IndexedSeq((_cuts.head, None)))
        }
      }

      recCutsDNFilter(_cuts, IndexedSeq())
    }

    val packedCuts = scratchCutsPacker(graphCuts)

    // Keyed by the id of each cut's leading Fln; a repeated leader keeps the later cut.
    val result = packedCuts.zipWithIndex
      .map(cut_index => {
        cut_index._1._1.layers.operationsOrder.head.t.id -> buildAllocationPerCut(
          cut_index._1,
          cut_index._2
        )
      })
      .toMap
      .asJava

    val fromCuts = result.asScala.values
      .flatMap(v => v.cutTensorIds.asScala ++ v.scratchCutTensorIds.asScala)
      .toSet
    val fromLayerOutputs =
      result.asScala.values
        .flatMap(v => v.outputSizes.asScala.map(x => x.tensorId))
        .toSet

    // Each tensor id in a cut must appear among some cut's output ids. Any extra id is logged and
    // then fails the assertion.
    if (fromCuts.diff(fromLayerOutputs).nonEmpty) {

      Logger.debug(s"tensor ids missing")
      Logger.debug(
        s"Cuts contain exclusive ids that layerOutputs do not: ${fromCuts.diff(fromLayerOutputs)}"
      )
      assert(
        false,
        "allocator cuts - got mismatching tensor ids from allocation data"
      )

    }
    result
  }

  /**
   * Records only each Fln's position in the schedule, with zero weight and empty lists.
   */
  def getSchedulingData(
      scheduleLike: FlnScheduleLike
  ): java.util.Map[String, AllocationDataPerLayer] = {
    val allData = scheduleLike.schedule.zipWithIndex
      .map { case (fln, index) =>
        fln.id -> new AllocationDataPerLayer(
          index,
          0,
          java.util.List.of(),
          java.util.List.of(),
          java.util.List.of()
        )
      }

    allData.toMap.asJava
  }

}
case class NetWithAllocations(
    flnNet: FlnNet,
    allocated: AllocatorResult,
    schedule: FlnScheduleLike
)
case class NetWithScheduling(
    flnNet: FlnNet,
    schedule: FlnScheduleLike
)
