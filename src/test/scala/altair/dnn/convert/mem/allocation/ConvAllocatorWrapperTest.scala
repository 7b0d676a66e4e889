package altair.dnn.convert.mem.allocation

import altair.dnn.convert.UniTestNets
import altair.dnn.convert.main.ScalaTaskConvertNetConfig
import altair.dnn.convert.mem.scheduling.Scheduler
import conversion.{TilingConfig, Zap}
import k_common.MemoryUnits
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.io.File
import scala.jdk.CollectionConverters._

class ConvAllocatorWrapperTest {
  @Test def tensorsAliveTogetherGetAlignedDisjointPlaces(@TempDir dir: File): Unit = {
    val cfg = ScalaTaskConvertNetConfig(inputUri = "branch.um.pb", networkName = "branch", networkOrdinal = 0, outputDir = dir.getPath,
      inputPersistency = false, flnModelSerializationDir = dir, createGraphVis = false, createIntermediateGraph = false,
      zapScheduler = Zap(false, 10), jsonMode = false, totalMemSize = 1 << 20, reservedMem = 0, tilingConfig = TilingConfig.empty,
      netType = "", astarIterations = 10, astarSteps = 100, astarMargin = 0.0, placeholdersSerInfo = java.util.Map.of(),
      reportMemoryUnit = MemoryUnits.Human)
    val net = UniTestNets.branchNet()
    val result = ConvAllocatorWrapper.useConvAllocator(net, Scheduler(net)(cfg).flnSchedule, cfg)

    val place = result.allocationData.asScala.map(a => a.layerOutId -> a).toMap
    assertTrue(place.values.forall(_.addr % 32 == 0), place.toString)
    val cuts = result.cutData.asScala.map(_.layerOuts.asScala.toList.map(lo => place(lo.layerOutId)))
    // relu's cut holds conv's output (still read by add) and relu's own.
    assertTrue(cuts.exists(_.size >= 2))
    for (cut <- cuts; a <- cut; b <- cut if a != b)
      assertTrue(a.addr + a.size <= b.addr || b.addr + b.size <= a.addr, s"$a overlaps $b")
  }
}
