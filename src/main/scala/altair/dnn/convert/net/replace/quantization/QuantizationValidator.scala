/*
 * Runs the net's quantization check and fails with a verification error that lists every problem
 * found. Before failing, it writes a graph visualization under the verification suffix, keeping
 * constants, so the failing net can be inspected. A net with no problems is returned unchanged.
 */
package altair.dnn.convert.net.replace.quantization

import altair.dnn.common.errors.{DnnRequire, VerificationErrorMessage}
import altair.dnn.common.model.net.LayerNet
import altair.dnn.common.model.net.action.LayerNetAction
import altair.dnn.convert.net.replace.VisCreator
import conversion.LayerReplacersCfg

case class QuantizationValidator(cfg: LayerReplacersCfg) extends LayerNetAction {

  override def execute(net: LayerNet): LayerNet = {
    val problems = net.verifyQuantization()
    if (problems.nonEmpty) {
      VisCreator(
        cfg.createGraphVis,
        cfg.outputDir,
        s"_quantization_verification${cfg.outputSuffix}",
        cleanConsts = false
      ).execute(net)
    }
    DnnRequire(
      problems.isEmpty,
      new VerificationErrorMessage(s"Quantization verification failed: \n${problems.mkString("\n")}")
    )

    net
  }

}
