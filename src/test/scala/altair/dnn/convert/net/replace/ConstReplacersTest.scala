/*
 * Tests the replacers that fold or rewrite constant inputs. A ConstAdapter is folded into a new
 * const, and SemanticsReplacer untransposes MatMulBias weights and brings Conv2DTranspose filters
 * to the default layout. A Reshape of a const is folded into the const, and a scalar bias is
 * broadcast over the out channels. Some tests also save the net and run DnnConvert on it through
 * start, expecting exit code 0.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.QtypeScala
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.LayerNet
import altair.dnn.common.serialization.unimodel.UniGraphBuilder
import altair.dnn.common.tensor.TensorDesc
import altair.dnn.convert.main.{DnnConvert, FlnNetBuilder}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import uni.model.model.uni.layer.DataFormat
import uni_extensions.common.FeSemantic.{HEIGHT, IN_CHANNELS, OUT_CHANNELS, Semantics, WIDTH}
import altair.dnn.convert.TestNets._

import java.io.File

class ConstReplacersTest {
  private val p = ph("p", 2, 4)

  @Test def constAdapterIsFoldedIntoANewConst(): Unit = {
    val c = const("c", 12)
    val ca = ConstAdapter("ca", c.payload, sh(12), qt(ml = 2f), in(c), info(qt(ml = 2f)))
    val relu = new Relu("relu", in(ca), info())
    val add = new Add("add", in(relu, c), info())
    // c feeds both the adapter and add, so folding must leave c in place while relu reads the new
    // ca_adapted const.
    val res = ConstAdapterReplacer().replace(chain(c, ca, relu, add)(e(c, add, 1)))
    assertEquals(Set("ca_adapted->relu:0", "relu->add:0", "c->add:1", "add->add_out0:0"), links(res).toSet)
    assertEquals(TensorDesc(sh(12), qt(ml = 2f)), get[Const](res, "ca_adapted").outTensorDesc)
  }

  /** Saves n and runs the start on it with the named layer replacer; gives its exit code. */
  private def start(out: File, n: LayerNet, replacer: String): Int = {
    UniGraphBuilder.saveLayerNet(out.getPath, "net", n)
    // The model is read back from net.um.pb inside out, matching the name given to saveLayerNet,
    // and the run writes its results into the same folder.
    DnnConvert.run(List(new File(out, "net.um.pb").getPath, out.getPath, "--replacers", replacer))
  }

  @Test def semanticsReplacerUntransposesMatMulBiasWeights(@TempDir out: File): Unit = {
    val perOutChannel = QtypeScala.xtype(true, IndexedSeq(1f, 2f, 3f), 0, 8)
    // w holds the values 0 to 11 in shape (3, 4), with one ml for each of its 3 rows.
    val (w, b) = (constOf("w", sh(3, 4), Seq.tabulate(12)(_.toFloat), perOutChannel), const("b", 3))
    val mmb = new MatMulBias("mmb", true, in(p, w, b), info())
    val n = chain(p, mmb)(e(w, mmb, 1), e(b, mmb, 2))
    val res = SemanticsReplacer().replace(n)
    val adapted = get[Const](res, "mmb_sr_adapted")
    assertEquals(sh(4, 3), adapted.shape)
    // Transposing (3, 4) to (4, 3) makes the new first row the old first column, that is 0, 4 and
    // 8.
    assertEquals(Seq(0f, 4f, 8f), adapted.tensor.data.take(3))
    // The per-channel ml axis moves with the out channels, so the start's quantization check passes.
    assertEquals(1, adapted.qtype.mlAxis)
    assertFalse(get[MatMulBias](res, "mmb").transposeWeights)
    assertEquals(sh(2, 3), get[MatMulBias](res, "mmb").outShape)
    assertEquals(0, start(out, n, "SemanticsReplacer"))
  }

  @Test def semanticsReplacerBringsConvTransposeFiltersToTheDefaultLayout(): Unit = {
    val x = ph("x", 4, 4, 3)
    val w = const("w", 2, 3, 1, 1)
    val ct = new Conv2DTranspose("ct", 1, k(1), DataFormat.HWC,
      Semantics.of(OUT_CHANNELS, IN_CHANNELS, HEIGHT, WIDTH), in(x, w), info())
    val res = SemanticsReplacer().replace(chain(x, ct)(e(w, ct, 1)))
    assertEquals(Conv2D.defaultFilterLayout(DataFormat.HWC), get[Conv2DTranspose](res, "ct").filterLayout)
    // The filter of shape (2, 3, 1, 1), given as out channels, in channels, height and width,
    // becomes (1, 1, 3, 2) in the default HWC layout.
    assertEquals(sh(1, 1, 3, 2), get[Const](res, "ct_sr_adapted").shape)
    assertEquals(sh(4, 4, 2), get[Conv2DTranspose](res, "ct").outShape)
  }

  @Test def semanticsReplacerLeavesAConvTransposeWhoseFileGivesNoLayout(@TempDir out: File): Unit = {
    val (x, w, b) = (ph("x", 4, 4, 3), const("w", 1, 1, 3, 2), const("b", 2))
    val ct = new Conv2DTranspose("ct", 1, k(1), DataFormat.HWC, Semantics.of(), in(x, w, b), info())
    // With empty semantics no ct_sr layers are added; the check reads the net that the run saved
    // without a schedule.
    assertEquals(0, start(out, convChain(x, ct, w, b)(), "SemanticsReplacer"))
    val loaded = FlnNetBuilder.loadUniPb(out, "net_fln_net_without_schedule", txtFormat = false)
    assertFalse(loaded.flnGraph.nodesVals().exists(_.id.startsWith("ct_sr")))
  }

  @Test def constReshapeGivesTheConstTheReshapedShapeAndQtype(): Unit = {
    val c = const("c", 8)
    val r = new Reshape("r", sh(2, 4), in(c), info(qt(ml = 2f)))
    val add = new Add("add", in(p, r), info())
    // c reaches add only through r, whose info carries the shape (2, 4) and the qtype that the
    // const takes over; r itself is removed.
    val res = ConstReshapeReplacer().replace(chain(p, add)(e(c, r), e(r, add, 1)))
    assertEquals(Set("p->add:0", "c->add:1", "add->add_out0:0"), links(res).toSet)
    assertEquals(TensorDesc(sh(2, 4), qt(ml = 2f)), get[Const](res, "c").outTensorDesc)
  }

  @Test def biasScalarIsBroadcastOverTheOutChannels(@TempDir out: File): Unit = {
    val (w, b) = (const("w", 4, 3), const("b", 1))
    val mmb = new MatMulBias("mmb", false, in(p, w, b), info())
    val n = chain(p, mmb)(e(w, mmb, 1), e(b, mmb, 2))
    // A bias of shape (1) beside weights with 3 out channels becomes shape (3) with three mls.
    val bias = get[Const](BiasScalarReplacer().replace(n), "b")
    assertEquals(sh(3), bias.shape)
    assertEquals(3, bias.qtype.ml.size)
    // Its ml axis -1 counts from the last axis, so the start's quantization check passes.
    assertEquals(0, start(out, n, "BiasScalarReplacer"))
  }
}
