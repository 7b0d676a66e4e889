/*
 * Runs a pattern-based rewrite over a LayerNet's layer graph and validates the result. replace
 * calls replaceOnce for a single pass, or recursiveReplace to repeat passes until one changes
 * nothing. Each pass wraps graphReplacer in a proxy. The proxy counts real replacements, checks
 * their output tensor descriptions with compareOutput, and flags replacements that might
 * disconnect the graph. After the pass, connectivity is checked only if the proxy raised that
 * flag, while id uniqueness and id length are checked every time.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers.{Layer, LayerOut}
import altair.dnn.common.errors._
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.common.tensor.{Tensor, TensorDesc}
import altair.graph.lib.graph._
import uni_extensions.common.FeSemantic

trait LayerGraphReplacer extends LayerReplacer {
  val msg: String
  /**
   * These flags are read by replaceOnce and replace: refresh before matching, refresh the returned
   * net after validation, and repeat passes until nothing changes.
   */
  val preRefresh: Boolean = false
  val postRefresh: Boolean = false
  val recursiveReplacer: Boolean = false
  val graphReplacer: GraphReplacer[Layer]
  /**
   * Chooses the test compareOutput applies to each pair of found and replacement outputs; by
   * default the whole descriptions must be equal.
   */
  val layerOutEqualityMethod: LayerOutEqualityMethod = IDENTICAL

  /**
   * Failures are reported through DnnRequire, naming the replacer by its toString cut at the first
   * '(', so Foo(1) becomes Foo.
   */
  def dnnRequire(cond: Boolean, msg: String): Unit = DnnRequire(cond, ReplacerErrorMessage("Error in " + this.toString.takeWhile(_ != '(') + " replacer: " + msg))

  override def replace(net: LayerNet): LayerNet = {
    val (replaceResult, totalReplacements) =
      if (recursiveReplacer)
        recursiveReplace(net, List())
      else {
        val (replaced, rCount) = replaceOnce(net)
        (replaced, rCount :: List())
      }

    replaceResult
  }

  /**
    * Validate that once the replacer ended working all the given nodes have unique id's
    * Throws IllegalArgumentException if it's not valid
    */
  def validateLayerIds(net: LayerNet): Unit = {
    val ids = net.layerGraph.nodes().map(node => node.t.id)
    val idsSet = ids.toSet
    require(
      ids.length == idsSet.size, {
        // Diffing against the distinct ids leaves only the extra copies, so ids a, b, a report
        // List(a).
        msg + " error: expecting nodes to have unique id's: " + ids.diff(idsSet.toList)
      }
    )
    val MAX = 250
    // Any id longer than 250 characters fails, and each offending id is listed on its own line.
    val tooLongIds = ids.filter(s => s.length > MAX)
    require(tooLongIds.isEmpty, msg + " error: found " + tooLongIds.size + " nodes with ids that are longer than " + MAX + " chars:\n" + tooLongIds.mkString("\n"))
  }

  /**
    * Validate that once the replacer ended working the net is still a single connected entity
    * Throws IllegalArgumentException if it's not valid
    */
  def validateConnectivity(net: LayerNet): Unit = {
    val disjoints = net.layerGraph.disjoint
    require(disjoints.length == 1, msg + ": replaced graph is not connected, instead got " + disjoints.length + " parts")
  }

  trait GraphReplacerProxy extends GraphReplacer[Layer] {
    var shouldCheck: Boolean
    var meaningfulReplacementCount: Int
  }

  def validatorProxy(graphReplacer: GraphReplacer[Layer]): GraphReplacerProxy = {
    new GraphReplacerProxy {
      // Both counters are per-proxy state that replaceOnce reads after findReplace returns, so
      // each pass gets a fresh proxy.
      var shouldCheck = false
      var meaningfulReplacementCount = 0
      override val matcher: Graph[altair.graph.lib.matcher.Matcher[Layer]] = graphReplacer.matcher
      override def generateReplacement(found: GraphImplant[Layer]): GraphImplant[Layer] = {
        val replacement = graphReplacer.generateReplacement(found)
        // Returning found unchanged counts as a no-op: it is neither counted nor validated.
        if (replacement != found) { // was an actual replacement
          meaningfulReplacementCount += 1
          validateOutputs(found, replacement)
          // Once set, shouldCheck stays true for the rest of the pass.
          shouldCheck = shouldCheck || (existingRemovedNodes(found, replacement) || !replacement.subGraph.isConnected)
        }

        replacement
      }
    }
  }

  /**
   * True if any node dropped by the replacement is an endpoint of the implant's boundary edges,
   * meaning a target of an in-edge or a source of an out-edge. For example, with found {A, B},
   * replacement {A} and an out-edge from B, B is both removed and outer, so the result is true.
   */
  def existingRemovedNodes(found: GraphImplant[Layer], replacement: GraphImplant[Layer]): Boolean =  {
    // validate no "potentially" disconnected graph - not failsafe check!
    val removedNodes = found.subGraph.nodesSet().diff(replacement.subGraph.nodesSet())
    // find if any of the outer vertices of the replacement is among the nodes-to-be-removed
    val outerNodes = replacement.inEdges.map(_.target) ++ replacement.outEdges.map(_.source)
    removedNodes.diff(outerNodes.toSet).size != removedNodes.size
  }

  def validateOutputs(found: GraphImplant[Layer], replacement: GraphImplant[Layer]): Unit = {
    val foundOutputs = found.outEdges.collect{
      case x: LayerEdge => x.layerSourceOut
    }
    val replacementOutputs = replacement.outEdges.collect{
      case x: LayerEdge => x.layerSourceOut
    }
    // Outputs are paired by position, and zip stops at the shorter list, so extra outputs on
    // either side go unchecked.
    foundOutputs.zip(replacementOutputs).foreach{ case (f, r) =>
      // make sure the outputs match according to layerOutEqualityMethod
      validateOutput(f, r)
    }
  }

  def validateOutput(f: LayerOut, r: LayerOut): Unit = {
    val ftd = f.tensorDesc
    val rtd = r.tensorDesc
    require(
      compareOutput(ftd, rtd), "While performing replacement " + msg + " - expecting outputs to be " + layerOutEqualityMethod + ", " +
        "instead\n`found` layer outputs: " + ftd.shape + ", " + FeSemantic.NoSemantics + ", " + ftd.qtype +
        "\n`replacement` layer outputs: " + rtd.shape + ", " + FeSemantic.NoSemantics + ", " + rtd.qtype +
        "\nfrom: " + f +
        "\nto: " + r
    )
  }

  /**
   * PRODUCT_SAME accepts shape (2,3) against (6), and SQUEEZED_SAME accepts (1,3,1) against (3).
   * QTYPE_DIFFERENT and SHAPE_SAME run the same shape comparison.
   */
  def compareOutput(f: TensorDesc, r: TensorDesc): Boolean = {
    layerOutEqualityMethod match {
      case IDENTICAL       => f == r
      case QTYPE_DIFFERENT => f.shape == r.shape
      case PRODUCT_SAME    => f.shape.product == r.shape.product
      case SHAPE_SAME      => f.shape == r.shape
      case SQUEEZED_SAME   => (Tensor.squeeze(f.shape) == Tensor.squeeze(r.shape))
      case DIFFERENT       => true
      case FAIL            => false
    }
  }

  /*
   * Handle a list of graph replacers
   */
  def validatorProxy(graphReplacers: List[GraphReplacer[Layer]]): List[GraphReplacer[Layer]] = {
    // The ascription upcasts each proxy so the list's element type is GraphReplacer[Layer].
    graphReplacers.map(g => validatorProxy(g): GraphReplacer[Layer])
  }

  private def replaceOnce(net: LayerNet): (LayerNet, Int) = {
    // With preRefresh, the net is refreshed before matching starts.
    val layerGraph = if (preRefresh) GraphFinder(net.refresh.layerGraph) else GraphFinder(net.layerGraph)
    val vp = validatorProxy(graphReplacer)
    val replacedGraph = layerGraph.findReplace(vp)
    val replacedNet = LayerNet(net.name, replacedGraph, net.axisConvention, net.networkId, net.metadata)

    // Connectivity is checked only when some replacement removed a boundary node or produced a
    // disconnected subgraph.
    if (vp.shouldCheck)
      validateConnectivity(replacedNet)

    validateLayerIds(replacedNet)

    // postRefresh refreshes only the returned net, after validation has run.
    val replacedNetProper = if (postRefresh) replacedNet.refresh else replacedNet
    (replacedNetProper, vp.meaningfulReplacementCount)
  }

  /**
   * Repeats passes until one makes no meaningful replacement, prepending each nonzero count.
   * Counts 3, 1, 0 give List(1, 3), and a first-pass count of 0 gives List(0). The net returned is
   * the one the final pass started from.
   */
  private def recursiveReplace(net: LayerNet, repCountTotal: List[Int]): (LayerNet, List[Int]) = {
    val (replaced, rCount) = replaceOnce(net)

    if (rCount == 0)
      if (repCountTotal.equals(List()))
        (net, List(0))
      else
        (net, repCountTotal)
    else
      recursiveReplace(replaced, rCount :: repCountTotal)
  }
}
