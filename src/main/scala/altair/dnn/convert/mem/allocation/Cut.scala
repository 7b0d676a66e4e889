/*
 * Builds the series of memory snapshots ("cuts") left as layers run in schedule order over a graph
 * that links layers to the tensor memory elements they produce and consume. createCutList starts
 * from an empty Cut and, for each scheduled layer, frees tensors whose consuming layers have all
 * run, then adds the tensors the current layer produces. Each cut records the layers run so far
 * and the summed tensor size as its weight. The list it returns puts the newest cut first.
 */
package altair.dnn.convert.mem.allocation

import altair.dnn.common.model.layers.Layer
import altair.dnn.convert.mem.scheduling.TensorMemoryElement
import altair.dnn.convert.memorymanager.bpgraph.{NodeA, NodeB}
import altair.dnn.convert.memorymanager.schedule.MemoryGraph

import scala.annotation.tailrec

case class MemoryElements(elements: Set[NodeB[TensorMemoryElement]], weight: Int){

  def add(newElements: Set[NodeB[TensorMemoryElement]] ): MemoryElements = {
    // Sizes are summed over an indexed sequence rather than a Set, so two tensors of equal size
    // are both counted.
    MemoryElements(elements = elements ++ newElements, weight + newElements.toIndexedSeq.map(f => f.t.size).sum)
  }

}

trait CutLike{
  val layers: LayersRecord
  val memElements: MemoryElements

}

case object MemoryElements{

  def empty[B <: TensorMemoryElement]: MemoryElements = {
    MemoryElements(Set(), 0)
  }
}

case class LayersRecord(operationsRecord: Set[NodeA[Layer]], operationsOrder: List[NodeA[Layer]]) {

  def add(newLayer: NodeA[Layer]): LayersRecord = {
    // The order list is newest-first, so its head is always the most recently added layer.
    LayersRecord( operationsRecord ++ Set(newLayer), newLayer :: operationsOrder)
  }

  def contains(layer: NodeA[Layer]): Boolean = {
    operationsRecord( layer )
  }

}

private object LayersRecord{
  def empty: LayersRecord ={
    LayersRecord(Set.empty[NodeA[Layer]], List())
  }
}

object Cut {

  def createCutList(layersSchedule: List[Layer], memoryGraph: MemoryGraph[Layer, TensorMemoryElement]): List[Cut] = {
    graphCutsAccumulatorRec(empty(memoryGraph), List.empty, layersSchedule)
  }

  /*
   * This creates the linear series of "cuts" through the graph.
   */
  @tailrec
  private def graphCutsAccumulatorRec(currentCut: Cut, accCuts: List[Cut], scheduleRemaining: List[Layer]): List[Cut] = {

    def updateCut(currentLayer: Layer, previousCut: Cut): Cut = {
      // Cleaning checks against the previous cut's layers, which do not yet include currentLayer,
      // so tensors that this layer reads are kept for this step.
      val cleanCut = previousCut.cleanMemoryForNextStep

      val newMemElements = previousCut.memoryGraph.children( NodeA( currentLayer )).toSet

      Cut( previousCut.layers.add(NodeA(currentLayer)),
        cleanCut.memElements.add(newMemElements), previousCut.memoryGraph)
    }

    if(scheduleRemaining.nonEmpty){
      val newCut = updateCut(scheduleRemaining.head, currentCut)
      // Prepending makes the result newest-first: schedule [L1, L2] yields [cut after L2, cut
      // after L1].
      graphCutsAccumulatorRec(newCut, List(newCut) ++ accCuts, scheduleRemaining.drop(1))
    }
    else{
      accCuts
    }

  }

  private def empty(memoryGraph: MemoryGraph[Layer, TensorMemoryElement]): Cut = {
    Cut( LayersRecord.empty, MemoryElements.empty, memoryGraph)
  }

}

case class ZeroCut() extends CutLike {
  val layers: LayersRecord = LayersRecord.empty
  val memElements: MemoryElements = MemoryElements.empty

}

/**
  * A cut includes the layers processed so far and the memory elements present at this iteration of the graph.
  */
case class Cut(layers: LayersRecord, memElements: MemoryElements, memoryGraph: MemoryGraph[Layer, TensorMemoryElement]) extends CutLike {

  private def cleanMemoryForNextStep: Cut = {
    // Function for filtering:
    val newMemory: Set[NodeB[TensorMemoryElement]] = memElements.elements.filterNot {
      case wbNode: NodeB[TensorMemoryElement] => {
        val children = memoryGraph.childrenBpNode(wbNode)
        // A tensor is dropped once every consumer has run; with no consumers forall is true, so
        // the tensor lasts only one step.
        children.forall {
          case layerNode: NodeA[Layer] => layers.contains(layerNode)
          case _ => false
        }
      }
      case _ => throw new Exception("allocator")
    }

    // Rebuilding through add recomputes the weight from the surviving tensors alone.
    Cut(layers, MemoryElements.empty.add(newMemory), memoryGraph)
  }

  /**
    * Get's the "leading" node.
    */
  def leader(): Layer = {
    // Throws on a cut with no layers, such as the empty starting cut.
    layers.operationsOrder.head.t
  }

}
