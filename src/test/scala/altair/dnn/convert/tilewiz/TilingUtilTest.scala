package altair.dnn.convert.tilewiz

import altair.dnn.convert.TestNets.mulNet
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TilingUtilTest {

  // A start has one input besides consts and is no source, sink or reshape; an end also has one consumer.
  @Test def findsTheTileStartAndEndCandidates(): Unit = {
    val util = TilingUtil(mulNet())
    assertEquals(Set("m", "a", "b", "m2"), util.startTileOption.map(_.t.id))
    assertEquals(Set("a", "b", "m2"), util.endTileOption.map(_.t.id))
    assertEquals(List("in", "m", "a", "b", "br", "join", "m2", "out"), util.flns.map(_.id))
  }
}
