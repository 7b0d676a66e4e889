/*
 * Folds a LayerNet through two graph-replacement passes that merge an Add whose other operand is a
 * scalar Const into the AddValueLayer feeding it. The first pass turns a scalar Const feeding an
 * Add into a private AddConst layer, but only when the Add's other input comes from an
 * AddValueLayer. The second pass matches that AddValueLayer followed by an AddConst and replaces
 * both with one clone of the layer, carrying the quantized constant via withAddValue. The second
 * pass can only find AddConst nodes that the first pass created, so the passes must run in this
 * order.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.common.tensor.{Tensor, TensorDesc, TensorOutInfo}
import altair.graph.lib.graph.{GraphBuilder, GraphImplant, GraphReplacer, SingletonGraph}
import altair.graph.lib.matcher.{Matcher, TypeMatcher}
import uni_extensions.logging.LoggingKt.Logger

case class AddValueReplacer() extends LayerReplacer {
  override def replace(net: LayerNet): LayerNet = {
    Logger.debug("Performing addValue replacement")
    val replacers = List(AddValueConstAddReplacer(),
                         AddValueConstAddConverterReplacer()
                        )
    // Each replacer receives the net produced by the one before it, so the list order is the order
    // the passes run in.
    replacers.foldLeft(net)((current, r) => r.replace(current))
  }

  //An Add with a scalar Const input, converts to AddConst, and after further
  //AddConst removal should result in a AddValueLayer
  private case class AddConst(override val id: String,
                              constTensor: Tensor,
                              override val inTensorDescs: IndexedSeq[TensorDesc] =
                                IndexedSeq(),
                              override val outTensorInfo: IndexedSeq[TensorOutInfo] =
                                IndexedSeq()
  ) extends Layer(id, inTensorDescs, outTensorInfo) {
    override val inputNames: List[String] = "i0" :: Nil
    override val outputNames: List[String] = List("")
    /**
     * Evaluated at construction: the const tensor is quantized to the first output's qtype, and
     * its first element is taken, which is the only element for a scalar. With the empty default
     * outTensorInfo, head would throw.
     */
    val addValue: Double = {
      val quantizedTensor: Tensor = constTensor.quantize(outTensorInfo.head.qtype)
      quantizedTensor.data.head
    }

    override def clone(
        newInTensorDescs: IndexedSeq[TensorDesc] = inTensorDescs,
        newOutTensorInfo: IndexedSeq[TensorOutInfo] = outTensorInfo,
        newId: String = id,
        newBreadcrumbsOpt: Option[Breadcrumbs]
    ): AddConst =
      new AddConst(newId, constTensor, newInTensorDescs, newOutTensorInfo)

    /**
     * The output descriptors equal the single kept input descriptor, so the AddConst keeps the
     * shape of the activation branch.
     */
    override protected def calcOutTensorDescs(): IndexedSeq[TensorDesc] = inTensorDescs
  }

  private object AddConst {
    /**
     * activationInputIndex picks which Add input descriptor survives. For example, if the
     * activation enters the Add at index 1 and the Const at index 0, only descriptor 1 is kept.
     * The Add's id is reused, so later breadcrumbs name the original Add.
     */
    def apply(constTensor: Tensor, add: Add, activationInputIndex: Int) = {
      val inDesc: IndexedSeq[TensorDesc] = IndexedSeq(add.inTensorDescs(activationInputIndex))
      val outInfo: IndexedSeq[TensorOutInfo] = add.outTensorInfo
      new AddConst(add.id, constTensor, inDesc, outInfo)
    }
  }

  private case class AddValueConstAddReplacer() extends LayerGraphReplacer {
    override val msg = "Const->Add to AddConst"
    override val layerOutEqualityMethod:LayerOutEqualityMethod = IDENTICAL
    override val recursiveReplacer = true
    override val graphReplacer =
      new GraphReplacer[Layer] {

        private val constScalarMatcher = new Matcher[Layer] {
          override def matches[B <: Layer](m: B): Boolean = m match {
            // Only scalar-shaped Consts match; every other layer is rejected.
            case c: Const => c.shape.isScalar
            case _ => false
          }
        }

        //Const Scalar -> Add
        override val matcher = GraphBuilder(constScalarMatcher, AddMatcher(0))

        override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
          // The subgraph must hold just the Const->Add edge, and the single incoming edge is the
          // Add's other operand.
          require(
                  found.subGraph.edges.size == 1,
                  "AddValueConstRemoverReplacer: searching for a Const -> Add edge, instead got:" + found.subGraph.edges.toString
          )
          require(
                  found.inEdges.size == 1,
                  "AddValueConstRemoverReplacer: expected 1 in edge instead got:" + found.inEdges.toString
          )

          // Because the only edge runs Const->Add, topological order yields the Const first.
          val (c, add) = convert2[Const, Add](found.subGraph.topoSort())

          val otherAddEdge = found.inEdges.head.asInstanceOf[LayerEdge]
          val activation = otherAddEdge.source.t

          // If the other operand is not an AddValueLayer, the found implant is returned unchanged,
          // leaving that part of the net as it was.
          if(isAddValueLayer(activation)){

            val addConst = AddConst(c.tensor, add, otherAddEdge.layerTargetIn.index)

            val inEdges = found.inEdges.collect {
              // The activation's output is rewired to AddConst's only input, "i0".
              case edge: LayerEdge => new LayerEdge(edge.layerSourceOut, addConst.input)
            }

            val outEdges = found.outEdges.collect {
              case edge: LayerEdge =>
                edge.source.t match {
                  // Edges leaving the Add now leave from AddConst; edges from any other source are
                  // kept as they are.
                  case _: Add => new LayerEdge(addConst.output, edge.layerTargetIn)
                  case _ => edge
                }
            }

            new GraphImplant(SingletonGraph(addConst), inEdges, outEdges)
          }
          else found

        }

        private def isAddValueLayer(layer: Layer) = layer match {
          case _: AddValueLayer => true
          case _ => false
        }
      }

  }

  private case class AddValueConstAddConverterReplacer() extends LayerGraphReplacer {
    override val msg = "AddConsts to addValue"
    override val layerOutEqualityMethod:LayerOutEqualityMethod = IDENTICAL
    override val recursiveReplacer = true
    override val graphReplacer =
      new GraphReplacer[Layer] {

        override val matcher = {
          GraphBuilder(AddValueMatcher(0), AddConstMatcher(1))
        }

        override def generateReplacement(
            found: GraphImplant[Layer]
        ): GraphImplant[Layer] = {
          require(
            found.subGraph.edges.size == 1,
            "AddValueConstRemoverReplacer: searching for a AddValueLayer -> AddConst edge, instead got:" + found.subGraph.edges.toString
          )
          // Topological order yields the activation before the AddConst it feeds.
          val (activation, addConst) = convert2[Layer with AddValueLayer, AddConst](found.subGraph.topoSort())

          // The clone takes AddConst's outTensorInfo, so the merged layer reports the removed
          // Add's output quantization. Its breadcrumbs record the absorbed AddConst's id.
          val newActivation = activation.withAddValue(addConst.addValue).clone(
            outTensorInfo = addConst.outTensorInfo,
            breadcrumbs = Some(new Breadcrumbs(addConst.id, true, true))
          )

          //Ensure order is maintained
          val inEdges = found.inEdges
            .collect {
              case edge: LayerEdge => edge
            }
            .map(e => LayerEdge((e.layerSourceOut, newActivation.inputs(e.layerTargetIn.index))))

          val outEdges = found.outEdges.collect {
            case edge: LayerEdge =>
              edge.source.t match {
                // Consumers of the AddConst now read from the merged layer's output.
                case _: AddConst => new LayerEdge(newActivation.output, edge.layerTargetIn)
                case _ => edge
              }
          }

          new GraphImplant(SingletonGraph(newActivation), inEdges, outEdges)
        }

        private case class AddConstMatcher(i: Int) extends TypeMatcher[Layer, AddConst]
        private case class AddValueMatcher(i: Int) extends TypeMatcher[Layer, Layer with AddValueLayer]

      }
  }
}
