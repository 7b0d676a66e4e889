/*
 * Stand-in for the outside allocation library (package allocation): the allocation data of a uni
 * graph and the conv allocator, written from the converter's caller
 * (mem/allocation/ConvAllocatorWrapper.scala). The allocator runs in process (no Python).
 */
package allocation

import uni.model.converter.{ConstSavingMethod, UniModelPath, UniModelToGraphDefConverter}
import uni.model.model.{UniGraph, UniModel}
import uni_extensions.Serializer
import uni_extensions.common.allocation.{AllocationDataPerLayer, OutputAllocation}

import java.io.File
import scala.collection.mutable
import scala.jdk.CollectionConverters._

object AllocationUtils {
  /** (node name, allocation data) for every node that carries allocation data, in node order. */
  def collectAllocationDataFromLayers(g: UniGraph): java.util.List[kotlin.Pair[String, AllocationDataPerLayer]] =
    g.getLayerNode.asScala.filter(_.allocations != null).map(n => new kotlin.Pair(n.getName, n.allocations)).asJava
}

object PythonAllocator {
  /**
   * Reads the scheduled model `source`, gives every output tensor a 32-aligned offset so that the
   * tensors of one cut (a node's cutTensorIds with its own outputs, or its scratchCutTensorIds) do
   * not overlap, and writes the model to target + ".um.pb". First fit, largest tensor first (ties
   * in schedule order), so allowedTime and n are not used.
   */
  def callPythonAllocator(source: String, target: String, allowedTime: Int, n: Int): String = {
    val placed = Serializer.load(source).getUniGraphs.asScala.toList.map(place)
    val file = new File(target)
    UniModelToGraphDefConverter.INSTANCE.convert(new UniModel(placed.map(_._1).asJava),
      new UniModelPath(file.getParent, file.getName, false), ConstSavingMethod.OUT_MODEL_FILE)
    s"first fit: ${placed.map(_._2).mkString(", ")} bytes of dynamic memory"
  }

  private def align(a: Int): Int = (a + 31) / 32 * 32

  /** The graph with its offsets filled in, and the memory it needs. */
  private def place(g: UniGraph): (UniGraph, Int) = {
    val data = g.allocations.toList.sortBy { case (name, d) => (d.schedule, name) }.map(_._2)
    val sizes = mutable.LinkedHashMap.empty[String, Int]
    data.flatMap(_.outputSizes.asScala).foreach(o => if (!sizes.contains(o.tensorId)) sizes(o.tensorId) = o.dynamicMemory)
    val cuts = data.flatMap(d => List(d.cutTensorIds.asScala ++ d.outputSizes.asScala.map(_.tensorId), d.scratchCutTensorIds.asScala))
    // Each tensor with every tensor it shares a cut with.
    val together: Map[String, Set[String]] =
      cuts.flatMap(c => c.map(_ -> c)).groupMap(_._1)(_._2).map { case (t, cs) => t -> cs.flatten.toSet }
    val offsets = mutable.LinkedHashMap.empty[String, Int]
    sizes.toList.sortBy(-_._2).foreach { case (t, size) =>
      val taken = together.getOrElse(t, Set()).toList.flatMap(u => offsets.get(u).map(o => (o, o + sizes(u)))).sorted
      // The lowest 32-aligned offset clear of the placed tensors it shares a cut with.
      offsets(t) = taken.foldLeft(0) { case (o, (start, end)) => if (o + size <= start || end <= o) o else align(end) }
    }
    val allocations = g.allocations.map { case (name, d) =>
      name -> new AllocationDataPerLayer(d.schedule, d.weight, d.cutTensorIds, d.scratchCutTensorIds, d.outputSizes.asScala.map(o =>
        new OutputAllocation(o.tensorId, o.layerName, o.index, o.dynamicMemory, o.staticMemory, Int.box(offsets(o.tensorId)))).asJava)
    }
    (new UniGraph(g.net, allocations), offsets.map { case (t, o) => o + sizes(t) }.maxOption.getOrElse(0))
  }
}
