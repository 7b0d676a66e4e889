/*
 * Renders node attributes as text: parseAttrs writes quoted key-value lines inside a scale_param
 * block, then appends one blobs block per filter shape through the private helpers.
 */
package altair.dnn.convert.net.replace.netron

import altair.dnn.common.model.layers.LayerOut
import altair.dnn.common.tensor.ShapeScala

/**
 * qtype is inserted verbatim as a whole line, so it must carry its own key and quotes.
 */
case class NetronNodeAttributes(inputShapes: IndexedSeq[ShapeScala], outputShapes: IndexedSeq[ShapeScala], qtype: String,
                                filterShapes: List[ShapeScala],
                                hasScratch: Boolean, constInputs: List[LayerOut],
                                memSize: String,
                                flnScheduleIdOpt: Option[Int]) {

  /**
   * Joins dims with x, so shape (1,3,224,224) yields "OutputShape": "1x3x224x224"; output=false
   * switches the key to InputShape.
   */
  private def io_shape(p: String, shape: ShapeScala, output: Boolean = true) = {
    s"""|${if (!output) "\"Input" else "\"Output"}Shape": \"${shape.map(_.toString).mkString("x")}\"""".stripMargin
  }

  /**
   * Each dimension gets its own dim line, indented by p plus four spaces, so shape (2,3) yields
   * dim: 2 and dim: 3.
   */
  private def blobShape(p: String, shape: ShapeScala) = {
    s"""|${p}blobs {
        |${p}  shape {
        |${p}    ${shape.map(i => s"dim: $i").mkString(s"\n$p    ")}
        |${p}  }
        |$p}""".stripMargin
  }


  // Builds the scale_param attribute block, followed by one blobs block per filter shape.
  def parseAttrs(): String = {
    // Without a schedule id this is empty, which leaves a blank line before the closing brace.
    val scheduleStr = if (flnScheduleIdOpt.isDefined) s"""\"ScheduleId\": \"${flnScheduleIdOpt.get}\"\n""" else ""
    // Only the first output shape is written, and each const input gets a line of its own.
    s"""|  scale_param {
        |    "InputShapes": "${inputShapes.map(_.map(_.toString).mkString("x")).mkString(", ")}"
        |    ${if (outputShapes.nonEmpty) io_shape("  ", outputShapes.head) else ""}
        |    $qtype${if (hasScratch) "\n    \"HasScratch\": \"true\"" else ""}
        |    ${constInputs.map(s => s""""ConstInputs": "${s.actual.fid}"""").mkString("\n    ")}
        |    "RuntimeMemory": "$memSize"
        |    $scheduleStr
        |  }
        |${filterShapes.map(t => blobShape("  ", t)).mkString("\n")}""".stripMargin
  }
}
