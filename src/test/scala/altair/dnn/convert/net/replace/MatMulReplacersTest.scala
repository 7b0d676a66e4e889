/*
 * Exercises two MatMul rewrites. MatMulReplacer reshapes MatMul inputs to 2d.
 * MatmulReshapeActivationReplacer moves an activation from after a Reshape to between the
 * MatMulBias and that Reshape. Results are checked as sets of edge strings plus shapes and output
 * descs. Nets whose inputs are already 2d, or whose Reshape has another consumer, must come back
 * with unchanged links.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers._
import altair.dnn.common.tensor.TensorDesc
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import altair.dnn.convert.TestNets._

class MatMulReplacersTest {
  @Test def matMulInputsAreReshapedTo2d(): Unit = {
    val (p, c) = (ph("p", 1, 3, 4), const("c", 4, 5))
    val mm = new MatMul("mm", in(p, c), info())
    val res = MatMulReplacer().replace(chain(p, mm)(e(c, mm, 1)))
    // Each input gets its own reshape (p_amr for p, c_bmr for c), even the const that is already
    // 4x5.
    assertEquals(Set("p->p_amr:0", "c->c_bmr:0", "p_amr->mm:0", "c_bmr->mm:1", "mm->mm_out0:0"), links(res).toSet)
    assertEquals(IndexedSeq(sh(3, 4), sh(4, 5)), get[MatMul](res, "mm").inShapes)
    val flat = ph("flat", 3, 4)
    val mm2 = new MatMul("mm", in(flat, c), info())
    val n = chain(flat, mm2)(e(c, mm2, 1))
    // Both inputs are already 2d, so the links stay as they were.
    assertEquals(links(n), links(MatMulReplacer().replace(n)))
  }

  @Test def activationMovesBeforeTheReshapeAfterMatMulBias(): Unit = {
    val (p, w, b) = (ph("p", 2, 4), const("w", 4, 3), const("b", 3))
    val mmb = new MatMulBias("mmb", false, in(p, w, b), info())
    val r = new Reshape("r", sh(6), in(mmb), info())
    val s = new Sigmoid("s", in(r), info(qt(signed = false)))
    val res = MatmulReshapeActivationReplacer().replace(chain(p, mmb, r, s)(e(w, mmb, 1), e(b, mmb, 2)))
    // Sigmoid now reads the MatMulBias directly and the Reshape reads the Sigmoid, so the
    // activation runs on the 2x3 tensor.
    assertEquals(Set("p->mmb:0", "w->mmb:1", "b->mmb:2", "mmb->s:0", "s->r:0", "r->s_out0:0"), links(res).toSet)
    assertEquals(sh(2, 3), get[Sigmoid](res, "s").outShape)
    // The Reshape takes over the Sigmoid's unsigned qtype for its 6-element output.
    assertEquals(TensorDesc(sh(6), qt(signed = false)), get[Reshape](res, "r").outTensorDesc)
  }

  @Test def activationMoveLeavesOtherConsumersOfMatMulBiasAndReshapeTheirTensors(): Unit = {
    val (p, w, b) = (ph("p", 2, 4), const("w", 4, 3), const("b", 3))
    val mmb = new MatMulBias("mmb", false, in(p, w, b), info())
    val r = new Reshape("r", sh(6), in(mmb), info())
    val s = new Sigmoid("s", in(r), info())
    val res = MatmulReshapeActivationReplacer().replace(chain(p, mmb, r, s)(e(w, mmb, 1), e(b, mmb, 2), e(mmb, sink(mmb))))
    // MatMulBias's own sink still reads mmb's output directly, and the move happens anyway.
    assertEquals(Set("p->mmb:0", "w->mmb:1", "b->mmb:2", "mmb->s:0", "s->r:0", "r->s_out0:0", "mmb->mmb_out0:0"), links(res).toSet)
    // A second consumer on the Reshape blocks the move, so the links stay as they were.
    val shared = chain(p, mmb, r, s)(e(w, mmb, 1), e(b, mmb, 2), e(r, sink(r)))
    assertEquals(links(shared), links(MatmulReshapeActivationReplacer().replace(shared)))
  }
}
