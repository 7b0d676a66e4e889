/*
 * Exercises TopKReplacer and TopKGatherValidator. The replacer splits TopK's value output into a
 * TopKGather that reads the input at TopK's indices. It retunes the indices' qtype and drops a
 * DevNull on the indices when they have another consumer. The validator accepts a gather fed by
 * TopK indices and rejects one fed by a Const.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.errors.DnnMessageException
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.LayerEdge
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import altair.dnn.convert.TestNets._

class TopKReplacerTest {
  private val p = ph("p", 2, 5)
  private val t = new TopK("t", 2, in(p), info())
  /**
   * Builds a DevNull reading output i of t with that output's desc.
   */
  private def dn(id: String, i: Int) = DevNull(id, false, IndexedSeq(t.outputs(i).tensorDesc))

  @Test def topKValuesAreGatheredAtItsIndices(): Unit = {
    // t's value output and index output each have a sink.
    val res = TopKReplacer().replace(net(e(p, t), e(t, sink(t)), LayerEdge(t.outputs(1), sink(t, 1).input)))
    // t_g reads p on port 0 and t's indices on port 1, then feeds the values sink; t's own value
    // output now goes to FakeOutput_of_t_0.
    assertEquals(Set("p->t:0", "p->t_g:0", "t->t_g:1", "t_g->t_out0:0", "t->t_out1:0", "t->FakeOutput_of_t_0:0"), links(res).toSet)
    // The index output takes TopK.indicesQuantization for the 2x5 input, and t_g takes over t's
    // original value desc.
    assertEquals(TopK.indicesQuantization(sh(2, 5)), get[TopK](res, "t").outQtypes(1))
    assertEquals(t.outTensorDesc, get[TopKGather](res, "t_g").outTensorDesc)
    // The validator passes the rewritten net with unchanged links.
    assertEquals(links(res), links(TopKGatherValidator().replace(res)))
  }

  @Test def devNullOnIndicesGoesWhenTheIndicesHaveAnotherConsumer(): Unit = {
    val n = net(e(p, t), e(t, dn("d0", 0)), LayerEdge(t.outputs(1), dn("d1", 1).input), LayerEdge(t.outputs(1), sink(t, 1).input))
    // d1 is removed because t_out1 also reads the indices, and d0 on the values stays.
    assertEquals(Set("p->t:0", "t->d0:0", "t->t_out1:0"), links(TopKReplacer().replace(n)).toSet)
  }

  @Test def gatherIndicesMustComeFromTopKIndices(): Unit = {
    val c = const("c", 2, 2)
    val g = new TopKGather("g", -1, in(p, c), info())
    // The gather's index input is a Const, so validation throws.
    val ex = assertThrows(classOf[DnnMessageException], () => TopKGatherValidator().replace(chain(p, g)(e(c, g, 1))))
    assertTrue(ex.getMessage.contains("to be from TopK"))
  }
}
