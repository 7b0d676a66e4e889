/*
 * Runs the conv allocator on a branched conv net using the Scheduler's schedule. It then checks
 * that every allocated tensor starts on a 32-byte boundary and that tensors listed in the same cut
 * never share bytes.
 */
package altair.dnn.convert.mem.allocation

import altair.dnn.convert.TestNets.{cfg, convNet}
import altair.dnn.convert.mem.scheduling.Scheduler
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.io.File
import scala.jdk.CollectionConverters._

class ConvAllocatorWrapperTest {
  @Test def tensorsAliveTogetherGetAlignedDisjointPlaces(@TempDir dir: File): Unit = {
    val (net, config) = (convNet(branched = true), cfg(dir))
    val result = ConvAllocatorWrapper.useConvAllocator(net, Scheduler(net)(config).flnSchedule, config)

    // Keys each allocation by its layer output id so each cut's layer outputs can be looked up.
    val place = result.allocationData.asScala.map(a => a.layerOutId -> a).toMap
    assertTrue(place.values.forall(_.addr % 32 == 0), place.toString)
    val cuts = result.cutData.asScala.map(_.layerOuts.asScala.toList.map(lo => place(lo.layerOutId)))
    // relu's cut holds conv's output (still read by add) and relu's own.
    assertTrue(cuts.exists(_.size >= 2))
    for (cut <- cuts; a <- cut; b <- cut if a != b)
      // The ranges [addr, addr + size) are disjoint when one ends at or before the other starts; a
      // tensor at 0 of size 32 and one at 32 pass, since 0 + 32 <= 32.
      assertTrue(a.addr + a.size <= b.addr || b.addr + b.size <= a.addr, s"$a overlaps $b")
  }
}
