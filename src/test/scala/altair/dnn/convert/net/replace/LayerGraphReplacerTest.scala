/*
 * Exercises LayerGraphReplacer's checks on a replacement and the simple replacers built on it.
 * Swap puts a two-ended replacement in place of each Relu. Tests feed it replacements that break a
 * rule: a duplicate or over-long id, two disconnected parts, or a changed output. They check the
 * IllegalArgumentException message, or the accepted result. compareOutput is also called directly
 * for each equality method, and the LayerMapReplacer and LayerRefresher results are checked on a
 * placeholder-to-Relu chain.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{Layer, Relu, ReluX}
import altair.dnn.common.model.net.LayerEdge
import altair.graph.lib.graph.{Graph, GraphImplant, GraphReplacer, Node, SingletonGraph}
import altair.graph.lib.matcher.Matcher
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import altair.dnn.convert.TestNets._

class LayerGraphReplacerTest {
  /** Puts make(relu) in place of each Relu: in edges go to the first layer, out edges leave the second. */
  private class Swap(make: Relu => (Layer, Layer), eq: LayerOutEqualityMethod = IDENTICAL) extends LayerGraphReplacer {
    val msg = "swap"
    /**
     * Each test can choose how original and replacement outputs are compared; the default is
     * IDENTICAL.
     */
    override val layerOutEqualityMethod: LayerOutEqualityMethod = eq
    val graphReplacer: GraphReplacer[Layer] = new GraphReplacer[Layer] {
      val matcher: Graph[Matcher[Layer]] = SingletonGraph(ReluMatcher(0))
      def generateReplacement(f: GraphImplant[Layer]): GraphImplant[Layer] = {
        // make returns an entry and an exit layer; relu(...) returns the same layer twice, so one
        // node is both.
        val (a, b) = make(f.subGraph.nodes().head.t.asInstanceOf[Relu])
        // The implant graph has two nodes and no edges, so two distinct layers form two
        // unconnected parts.
        GraphImplant(Graph[Layer](Nil, List(Node(a), Node(b))),
          f.inEdges.collect { case x: LayerEdge => LayerEdge(x.layerSourceOut, a.input) },
          f.outEdges.collect { case x: LayerEdge => LayerEdge(b.output, x.layerTargetIn()) })
      }
    }
  }
  private val p = ph("p", 4, 3)
  private val r = new Relu("r", in(p), info())
  /**
   * Builds a Relu with r's input descs and the given output qtype, paired with itself so Swap sees
   * a single node.
   */
  private def relu(id: String, q: uni_extensions.common.Xtype = q8) = { val n = new Relu(id, r.inTensorDescs, info(q)); (n, n) }
  /**
   * Runs the swap on the chain p -> r and returns the message of the expected
   * IllegalArgumentException.
   */
  private def fails(s: Swap) = assertThrows(classOf[IllegalArgumentException], () => s.replace(chain(p, r)())).getMessage

  @Test def duplicateAndOverlongIdsFail(): Unit = {
    // Id "p" collides with the placeholder, and an id of 251 characters is one over the 250 limit.
    assertTrue(fails(Swap(_ => relu("p"))).contains("unique id's: List(p)"))
    assertTrue(fails(Swap(_ => relu("x" * 251))).contains("found 1 nodes with ids that are longer than 250"))
  }

  @Test def aReplacementInTwoPartsFailsTheConnectivityCheck(): Unit =
    // Two separate Relus with no edge between them are reported as 2 parts.
    assertTrue(fails(Swap(_ => (relu("a")._1, relu("b")._1))).contains("not connected, instead got 2 parts"))

  @Test def outputsAreComparedByTheEqualityMethod(): Unit = {
    // A different output ml fails under IDENTICAL but is accepted under QTYPE_DIFFERENT, where
    // layer a takes r's place.
    assertTrue(fails(Swap(_ => relu("a", qt(ml = 2f)))).contains("expecting outputs to be IDENTICAL"))
    assertEquals(List("p", "a", "r_out0"), ids(Swap(_ => relu("a", qt(ml = 2f)), QTYPE_DIFFERENT).replace(chain(p, r)())))
    // PRODUCT_SAME accepts 2x6 against 3x4 because both hold 12 elements, and SHAPE_SAME rejects
    // them. SQUEEZED_SAME accepts 1x4 against 4 once the size-1 axis is dropped. DIFFERENT accepts
    // any pair, and FAIL rejects even equal shapes.
    def cmp(m: LayerOutEqualityMethod, a: Seq[Int], b: Seq[Int]) = Swap(_ => relu("a"), m).compareOutput(td(a: _*), td(b: _*))
    assertTrue(cmp(PRODUCT_SAME, Seq(2, 6), Seq(3, 4)))
    assertFalse(cmp(SHAPE_SAME, Seq(2, 6), Seq(3, 4)))
    assertTrue(cmp(SQUEEZED_SAME, Seq(1, 4), Seq(4)))
    assertFalse(cmp(SQUEEZED_SAME, Seq(2, 6), Seq(3, 4)))
    assertTrue(cmp(DIFFERENT, Seq(2), Seq(3)))
    assertFalse(cmp(FAIL, Seq(2), Seq(2)))
  }

  @Test def layerMapReplacerRewiresTheSamePorts(): Unit = {
    val x = new ReluX("x", 6f, r.inTensorDescs, info())
    // ReluX takes r's ports, and the sink keeps r's id in r_out0.
    val res = LayerMapReplacer(Map(r -> x)).replace(chain(p, r)())
    assertEquals(List("p->x:0", "x->r_out0:0"), links(res))
  }

  @Test def layerRefresherRecomputesShapesFromTheProducers(): Unit = {
    // The Relu's stored input desc (2x2) disagrees with p; the refresher recomputes the output
    // from p as 4x3.
    val stale = new Relu("r", IndexedSeq(td(2, 2)), info())
    assertEquals(sh(4, 3), get[Relu](LayerRefresher().replace(chain(p, stale)()), "r").outShape)
  }
}
