/*
 * Exercises two replacers at the edges of a net. AddMissingOutputsReplacer gives each unconsumed
 * output a fake output layer and adds nothing on a second run. PlaceholderSerInfoReplacer sets a
 * Placeholder's serialization info from a map. Results are read back through edge strings or
 * through the si field of each Placeholder.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{Add, Placeholder, Split}
import altair.dnn.common.model.net.LayerEdge
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import uni_extensions.common.FeSerializationInfo
import altair.dnn.convert.TestNets._

class SourceSinkReplacersTest {
  private val p = ph("p", 4, 6)

  @Test def unusedOutputsGetAFakeDevNullOutput(): Unit = {
    val s = new Split("s", 1, List(2, 4), in(p), info() ++ info())
    // Only output 0 of the split has a consumer.
    val res = AddMissingOutputsReplacer().replace(net(e(p, s), LayerEdge(s.outputs(0), sink(s).input)))
    // Output 1 gets FakeOutput_1_of_s, and a second run adds nothing more.
    assertEquals(Set("p->s:0", "s->s_out0:0", "s->FakeOutput_1_of_s:0"), links(res).toSet)
    assertEquals(links(res), links(AddMissingOutputsReplacer().replace(res)))
  }

  @Test def placeholdersTakeTheirSerializationInfo(): Unit = {
    val si = FeSerializationInfo("nhwc")
    val q = ph("q", 4, 6)
    val add = new Add("add", in(p, q), info())
    val n = chain(p, add)(e(q, add, 1))
    // Runs a replacer on the two-placeholder Add net and returns both placeholders' serialization
    // infos.
    def siOf(r: PlaceholderSerInfoReplacer) = { val res = r.replace(n); (get[Placeholder](res, "p").si, get[Placeholder](res, "q").si) }
    // A map keyed by "p" sets p's info and leaves q with the empty one.
    assertEquals((si, FeSerializationInfo.empty), siOf(PlaceholderSerInfoReplacer(Map("p" -> si))))
    assertEquals((si, si), siOf(PlaceholderSerInfoReplacer(java.util.Map.of("", si))))
  }
}
