package altair.dnn.convert.net.replace.tilereplacer

import altair.dnn.common.errors.{DnnRequire, InvalidTilingParamsMessage}
import altair.dnn.common.model.layers.{Concat, Const, Conv2D, IndexedSliceConfig, Layer, LayerOut, MaxPool, Pad,
  StrideSlice}
import altair.dnn.common.model.layers.DataFormatScala.DataFormatOps
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.common.tensor.{ShapeScala, TensorDesc, TensorOutInfo}
import altair.dnn.convert.finder.{SecludedSubGraph, TileCalculator}
import altair.dnn.convert.net.replace.LayerReplacer
import altair.graph.lib.graph.{Graph, GraphFinder, GraphImplant, Node}
import helpers.{Cfg2d, Pad2dCfg}
import uni.model.model.uni.layer.DataFormat

object DuplicateTileReplacer {

  /**
   * Factory that passes its arguments to the constructor unchanged.
   */
  def apply(start: Node[Layer],
            end: Node[Layer],
            totalTiles: Int,
            tilingAxis: Short): DuplicateTileReplacer =
    new DuplicateTileReplacer(start, end, totalTiles, tilingAxis)
}

/**
 * Tiles the secluded region from start to end along tilingAxis. Each layer of the region is copied
 * once per tile; copy t works on tile t of the data, its inputs sized to the tiles it needs and, for
 * a Conv2D, MaxPool or Pad, the pads along the axis fitted so that it gives exactly its output tile.
 * StrideSlices cut the tiles from the region's input tensors; a copy fed by a layer with several
 * consumers gets a crop of that layer's tile where it needs less than the widest consumer. A Concat
 * under the end layer's id joins the end copies again. Const inputs feed every copy whole.
 */
class DuplicateTileReplacer(start: Node[Layer], end: Node[Layer], totalTiles: Int, tilingAxis: Short)
    extends LayerReplacer {

  override def replace(net: LayerNet): LayerNet = {
    val graph = GraphFinder(net.layerGraph)
    // ConvPadBeforeTileReplacer runs first and may rebuild layers, so they are looked up again by id;
    // a Pad it changed has "_btr" after its id.
    def find(layer: Node[Layer]): Node[Layer] = {
      val sameId = graph.nodes().find(_.t.id == layer.t.id)
      sameId.orElse(graph.nodes().find(_.t.id == layer.t.id + "_btr")).get
    }
    val startNode = find(start)
    val endNode = find(end)
    val region = SecludedSubGraph(graph, startNode, endNode)
    region.validate.foreach(validation => DnnRequire(validation.ok, new InvalidTilingParamsMessage(validation.message)))
    val endLength = endNode.t.outShape.lift(tilingAxis)
    DnnRequire(endLength.exists(length => totalTiles >= 2 && totalTiles <= length), new InvalidTilingParamsMessage(
      s"Tile count $totalTiles must be between 2 and the size of ${endNode.t.id}'s output along axis $tilingAxis"))
    val calc = TileCalculator(graph, startNode.t, endNode.t, totalTiles, tilingAxis)
    val history = calc.allBreakdownsByLayer
    val implant = region.graphImplant
    val tiles = List.range(0, totalTiles)

    // The tiles a layer delivers: the even split for the end, else what its consumers take, which
    // TileCalculator made common to all of them.
    def outTiles(node: Node[Layer]): List[IndexedSliceConfig] =
      if (node == endNode) TileWindow.evenTiles(endNode.t, totalTiles, tilingAxis)
      else calc.calcCommonOutShapesForLayer(node, totalTiles, history)
    // Each layer's calculator, and the tiles the layer needs from each in-edge for its own output tiles.
    val calculators = implant.subGraph.nodes().map { node =>
      node -> new SubsequentLayerCalculator(graph, node, outTiles(node), totalTiles, tilingAxis)
    }.toMap
    val needs = calculators.map { case (node, calculator) => node -> calculator.breakDownsForLayer().breakdownMap }

    val copies = (for (node <- implant.subGraph.nodes(); tile <- tiles) yield (node, tile) -> {
      val inTiles = needs(node).map { case (edge, breakdown) =>
        edge.asInstanceOf[LayerEdge].layerTargetIn.index -> breakdown.elements(tile)
      }
      val descs = node.t.inTensorDescs.zipWithIndex.map { case (desc, index) =>
        inTiles.get(index).fold(desc) { inTile =>
          val tileShape = inTile.inclusiveEnd.zip(inTile.begin).map { case (last, first) => last - first + 1 }
          desc.copy(shape = ShapeScala(tileShape))
        }
      }
      copyOf(node.t, s"${node.t.id}_t$tile", descs, calculators(node), inTiles.get(0), outTiles(node)(tile))
    }).toMap
    // An edge from `from` into copy `tile` of edge's target, at the input edge enters.
    def edgeIntoCopy(edge: LayerEdge, tile: Int, from: LayerOut): LayerEdge =
      LayerEdge(from, copies((edge.target, tile)).inputs(edge.layerTargetIn.index))

    // Inside the region copy t feeds copy t of its consumers, through a crop where one needs less.
    val innerEdges = implant.subGraph.edges().map(_.asInstanceOf[LayerEdge])
    val inner = for (edge <- innerEdges; tile <- tiles) yield {
      val from = copies((edge.source, tile)).outputs(edge.layerSourceOut.index)
      val have = outTiles(edge.source)(tile)
      val want = needs(edge.target)(edge).elements(tile)
      if (have.cfg == want.cfg) List(edgeIntoCopy(edge, tile, from))
      else {
        val cropId = s"${copies((edge.target, tile)).id}_crop${edge.layerTargetIn.index}"
        val cropBegin = want.begin.zip(have.begin).map { case (wanted, had) => wanted - had }.toList
        val cropEnd = want.inclusiveEnd.zip(have.begin).map { case (wanted, had) => wanted - had + 1 }.toList
        val crop = StrideSlice(cropId, cropBegin, cropEnd, cropBegin.map(_ => 1), Pad2dCfg.NoPad, 0, 0,
          IndexedSeq(from.tensorDesc), IndexedSeq(TensorOutInfo(from.tensorDesc)))
        List(LayerEdge(from, crop.input), edgeIntoCopy(edge, tile, crop.output))
      }
    }

    val inEdges = implant.inEdges.map(_.asInstanceOf[LayerEdge])
    val (consts, entrance) = inEdges.partition(_.source.t.isInstanceOf[Const])
    // In the tiled net every source of the region feeds all the tiles, so the slicer cuts each tile
    // from it.
    val entranceIntoCopies = for (edge <- entrance; tile <- tiles) yield edgeIntoCopy(edge, tile, edge.layerSourceOut)
    val tiledGraph = Graph(graph.edges() ++ entranceIntoCopies)
    val entranceBreakdowns = entrance.map(edge => (edge, needs(edge.target)(edge)))
    val sliced = entranceBreakdowns.collect(new DuplicateTileSliceNodes(GraphFinder(tiledGraph))).flatMap {
      case (edge, slices) => slices.zipWithIndex.map { case (slice, tile) =>
        (LayerEdge(edge.layerSourceOut, slice.input), edgeIntoCopy(edge, tile, slice.output))
      }
    }

    val endCopies = tiles.map(tile => copies((endNode, tile)))
    val endCopyDescs = endCopies.map(_.outTensorDesc).toIndexedSeq
    val concat = new Concat(endNode.t.id, tilingAxis, endCopyDescs, endNode.t.outTensorInfo.take(1))
    val joins = endCopies.zipWithIndex.map { case (endCopy, tile) => LayerEdge(endCopy.output, concat.inputs(tile)) }
    val constsIntoCopies = for (edge <- consts; tile <- tiles) yield edgeIntoCopy(edge, tile, edge.layerSourceOut)
    val replacement = GraphImplant[Layer](
      Graph[Layer](sliced.map(_._2) ++ inner.flatten ++ joins),
      sliced.map(_._1) ++ constsIntoCopies,
      implant.outEdges.map(edge => LayerEdge(concat.output, edge.asInstanceOf[LayerEdge].layerTargetIn))
    )
    LayerNet(net.name, graph.replace(implant, replacement), net.axisConvention, net.networkId, net.metadata)
  }

  /**
   * layer under id with inputs descs. A Conv2D, MaxPool or Pad gets its pads along the axis set so
   * that the span `in` of its data input gives exactly the output span `out` (both inclusive).
   */
  private def copyOf(layer: Layer, id: String, descs: IndexedSeq[TensorDesc], calculator: LayerBreakdownCalculator,
                     in: Option[IndexedSliceConfig], out: IndexedSliceConfig): Layer = {
    val window = TileWindow.along(layer, tilingAxis)
    // The pads (before, after) are how far the window of out reaches past in. The calculator's window
    // formulas give that window on the padded input (the pads counted as input, none before it): it
    // lies whole there, so their clamps leave it as it is.
    val fittedPads = in.map { inTile =>
      val paddedWindow = window.copy(pl = 0, pr = 0)
      val paddedLength = layer.inputShape(tilingAxis) + window.pl + window.pr
      val paddedShape = layer.inputShape.updated(tilingAxis, paddedLength)
      val windowStart = calculator.calcWindowedStartCoordinates(out.begin, paddedWindow, tilingAxis)
      val windowEnd =
        calculator.calcEndWindowedCoordinates(out.index, out.inclusiveEnd, paddedWindow, paddedShape, tilingAxis)
      val before = inTile.begin(tilingAxis) + window.pl - windowStart(tilingAxis)
      val after = windowEnd(tilingAxis) - window.pl - inTile.inclusiveEnd(tilingAxis)
      (before, after)
    }
    def fitted(cfg: Cfg2d, df: DataFormat): Cfg2d = fittedPads.fold(cfg) { case (before, after) =>
      if (tilingAxis == df.hAxis) cfg.copy(pt = before, pb = after)
      else if (tilingAxis == df.wAxis) cfg.copy(pl = before, pr = after)
      else cfg
    }
    layer match {
      case conv: Conv2D =>
        val cfg = fitted(conv.cfg, conv.dataFormat)
        new Conv2D(id, conv.groups, cfg, conv.dataFormat, conv.filterLayout, descs, conv.outTensorInfo,
          conv.breadcrumbsOpt, conv.addValue)
      case pool: MaxPool =>
        val cfg = fitted(pool.cfg, pool.dataFormat)
        new MaxPool(id, cfg, pool.dataFormat, descs, pool.outTensorInfo, pool.breadcrumbsOpt)
      case pad: Pad =>
        val pads = fittedPads.fold(pad.padsList) { case (before, after) =>
          pad.padsList.patch(2 * tilingAxis, List(before, after), 2)
        }
        new Pad(id, pads, pad.constant_values, descs, pad.outTensorInfo, pad.breadcrumbsOpt)
      case other => other.clone(descs, newId = id)
    }
  }
}
