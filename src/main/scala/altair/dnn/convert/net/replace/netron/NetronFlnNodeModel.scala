/*
 * Builds a text description of one Fln and its inner layers for the netron package. apply reads
 * the Fln's graph edges and its inner layers in order, collects non-const input ids, const inputs,
 * output ids, quantization text and the schedule position, and packs each inner layer into an
 * InnerLayer with NetronNodeAttributes. parseNode turns each InnerLayer into a layer block. Only
 * the first inner layer gets the external inputs and the schedule id.
 */
package altair.dnn.convert.net.replace.netron

import altair.dnn.common.allocation.FlnScheduleLike
import altair.dnn.common.model._
import altair.dnn.common.model.layers._
import altair.dnn.common.model.net._
import altair.graph.lib.graph.{GraphLike, Node}
import k_common.{MemoryFormatter, MemoryUnits}

case class InnerLayer(inputs: List[String], outputs: List[String], name: String, kind: String, attr: NetronNodeAttributes)

/**
 * Exposes each InnerLayer field as a parallel list, so index i in every list refers to the same
 * inner layer.
 */
case class NetronFlnNodeModel(inners: List[InnerLayer]) {
  val inputs  = inners.map(_.inputs)
  val outputs = inners.map(_.outputs)
  val names   = inners.map(_.name)
  val types   = inners.map(_.kind)
  val attr    = inners.map(_.attr)

  def parseNode(): String =
    // Emits one block per inner layer, in list order, joined by newlines; an empty model gives an
    // empty string.
    names.indices.map(parseNodeInternal).mkString("\n")

  /**
   * The first layer's bottom lines come from its inputs, and later layers take theirs from the
   * outputs list; bottom and top lines are each sorted alphabetically.
   */
  private def parseNodeInternal(indexInFln: Int): String =
    s"""|layer {
          |  name: "${names(indexInFln)}"
          |  type: "${types(indexInFln)}"
          |  ${if (indexInFln == 0)
      inputs(indexInFln).map("bottom: \"" + _ + "\"").sorted.mkString("\n  ")
    else
      outputs(indexInFln).map("bottom: \"" + _ + "\"").sorted.mkString("\n  ")
    }
          |  ${outputs(indexInFln).map("top: \"" + _ + "\"").sorted.mkString("\n  ")}
          |  ${attr(indexInFln).parseAttrs()}
          |}""".stripMargin
}

object NetronFlnNodeModel {
  private def getQtype(l: Layer): String =
    if (l.outTensorDescs.nonEmpty) {
      val qtype = l.outTensorDescs(0).qtype
      // For each value from mlToScala, writes the range as [-x, x] when signed and [0, x]
      // otherwise (127 signed gives [-127, 127]), then appends the bit count.
      s"""|${QtypeScala.mlToScala(qtype.ml).map(x => "\"Quantize[mn,mx]\": [" + (if (qtype.isSigned) -x else 0) + ", " + x + "]").mkString("\n    ")}
            |    "QuantizeBits": ${qtype.nbits}""".stripMargin
    } else {
      ""
    }

  private def getOpType(l: Layer): String =
    l match {
      case _: Conv2dLike => "Convolution"
      case _ => s"${l.kind}"
    }

  private def getScheduleId(flnSchedule: FlnScheduleLike, fln: Fln): Int =
    // Gives the Fln's position in the schedule, or -1 when it is absent.
    flnSchedule.schedule.indexWhere(_ == fln, 0)

  private def createAttributes(l: Layer,
                               constInputs: List[LayerOut],
                               constFedInputs: List[LayerIn],
                               dynamicMem: String,
                               flnScheduleId: Int,
                               indexInFln: Int): NetronNodeAttributes = {
    val outputShapes = l.outTensorDescs.map(_.shape)
    val inputShapes = l.inTensorDescs.map(_.shape)
    // The head layer shows the Fln's const input shapes; a later layer with several inputs shows
    // only the inputs fed by consts; anything else shows none.
    val filterShapes = if (indexInFln == 0 && constInputs.nonEmpty) {
      constInputs.map(_.actual.shape)
    } else if (indexInFln > 0 && l.inputs.size > 1) {
      l.inputs.collect {
        case in: LayerIn if constFedInputs.contains(in) => in.actual.shape
      }.toList
    } else {
      Nil
    }
    val scratch = l.isInstanceOf[Scratch]
    // Only the head layer carries the schedule id.
    val flnScheduleIdOpt = if(indexInFln == 0) Some(flnScheduleId) else None

    NetronNodeAttributes(
      inputShapes,
      outputShapes,
      getQtype(l),
      filterShapes,
      scratch,
      constInputs,
      dynamicMem,
      flnScheduleIdOpt
    )
  }

  def apply(flnGraph: GraphLike[Fln],
            flnSchedule: FlnScheduleLike,
            flnNode: Node[Fln],
            dynamicSize: List[LayerOut] => Int)
  : NetronFlnNodeModel = {
    val sorted = flnNode.t.nodesByOrder

    // Distinct because several edges can leave the same output; ordered by index from highest to
    // lowest.
    val flnOutputs: List[LayerOut] =
      flnGraph
        .outEdges(flnNode)
        .collect { case e: FlnEdge => e.sourceLayerOut.actual }
        .distinct
        .sortBy[Int](_.index)
        .reverse

    val flnOutputFids = flnOutputs.map(_.fid)

    def isConst(lo: LayerOut): Boolean =
      lo match {
        case SimpleLayerOut(_: Const, _, _, _) => true
        case _ => false
      }

    // Filter out all inputs that are consts. const-s are not part of the inputs that are parsed in the head node.
    // Their process is different and the respective consts are hang as content of the l_layer itself.
    val constInputs = flnGraph.inEdges(flnNode).collect {
      // Const sources are then ordered by shape size, largest first.
      case e: FlnEdge if isConst(e.sourceLayerOut.actual) => e.sourceLayerOut
    }.sortBy(_.shape.size).reverse
    // The inner inputs that those consts feed.
    val constFedInputs = flnGraph.inEdges(flnNode).collect {
      case e: FlnEdge if isConst(e.sourceLayerOut.actual) => e.targetLayerIn.actual
    }

    // The head gets its non-const source fids, highest index first, and every other inner layer
    // gets the Fln's output fids, giving one entry per inner layer.
    val inputs = flnGraph.inEdges(flnNode).collect {
      case e: FlnEdge if !isConst(e.sourceLayerOut.actual) => e.sourceLayerOut.actual
    }.sortBy[Int](_.index).reverse.map(_.fid) :: sorted.tail.map(_ => flnOutputFids)

    // Human-readable size of the Fln's outputs, shared by every inner layer's attributes.
    val flnTotalSize = MemoryFormatter.get(MemoryUnits.Human, dynamicSize(flnOutputs))

    // Guards the zip below, which would otherwise silently drop unmatched layers.
    require(inputs.size == sorted.size, "can't move on if inputs and nodes not the same length")
    val flnScheduleId = getScheduleId(flnSchedule, flnNode.t)
    val inners = inputs
      .zip(sorted.zipWithIndex)
      .map { case (inp, (l, indexInFln)) =>
        InnerLayer(inp, flnOutputFids, l.fid, getOpType(l), createAttributes(l, constInputs, constFedInputs, flnTotalSize, flnScheduleId, indexInFln))
      }

    NetronFlnNodeModel(inners)
  }
}
