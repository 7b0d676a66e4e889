package altair.dnn.convert.net.replace.tilereplacer

import altair.dnn.common.errors.{DnnRequire, InvalidTilingParamsMessage}
import altair.dnn.common.model.layers.{Concat, Const, Conv2D, IndexedSliceConfig, Layer, LayerOut, MaxPool, StrideSlice}
import altair.dnn.common.model.layers.DataFormatScala.DataFormatOps
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.common.tensor.{ShapeScala, TensorDesc, TensorOutInfo}
import altair.dnn.convert.finder.{SecludedSubGraph, TileCalculator}
import altair.dnn.convert.net.replace.LayerReplacer
import altair.graph.lib.graph.{Edge, Graph, GraphFinder, GraphImplant, Node}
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
 * a Conv2D or MaxPool, the pads along the axis fitted so that it gives exactly its output tile.
 * StrideSlices cut the tiles from the region's input tensors; a copy fed by a layer with several
 * consumers gets a crop of that layer's tile where it needs less than the widest consumer. A Concat
 * under the end layer's id joins the end copies again. Const inputs feed every copy whole.
 */
class DuplicateTileReplacer(start: Node[Layer], end: Node[Layer], totalTiles: Int, tilingAxis: Short) extends LayerReplacer {

  override def replace(net: LayerNet): LayerNet = {
    val graph = GraphFinder(net.layerGraph)
    // ConvPadBeforeTileReplacer runs first and may rebuild layers, so they are looked up again by id.
    def find(n: Node[Layer]): Node[Layer] = graph.nodes().find(_.t.id == n.t.id).get
    val (s, e) = (find(start), find(end))
    val region = SecludedSubGraph(graph, s, e)
    region.validate.foreach(v => DnnRequire(v.ok, new InvalidTilingParamsMessage(v.message)))
    DnnRequire(e.t.outShape.lift(tilingAxis).exists(n => totalTiles >= 2 && totalTiles <= n), new InvalidTilingParamsMessage(
      s"Tile count $totalTiles must be between 2 and the size of ${e.t.id}'s output along axis $tilingAxis"))
    val calc = TileCalculator(graph, s.t, e.t, totalTiles, tilingAxis)
    val history = calc.allBreakdownsByLayer
    val implant = region.graphImplant
    val tiles = List.range(0, totalTiles)
    def port(x: Edge[Layer]): LayerEdge = x.asInstanceOf[LayerEdge]

    // The tiles a layer delivers: the even split for the end, else what its consumers take, which
    // TileCalculator made common to all of them.
    def outTiles(n: Node[Layer]): List[IndexedSliceConfig] =
      if (n == e) TileWindow.evenTiles(e.t, totalTiles, tilingAxis)
      else calc.calcCommonOutShapesForLayer(n, totalTiles, history)
    // The tiles a layer needs from each in-edge for its own output tiles.
    val needs = implant.subGraph.nodes().map { n =>
      n -> new SubsequentLayerCalculator(graph, n, outTiles(n), totalTiles, tilingAxis).breakDownsForLayer().breakdownMap
    }.toMap
    def need(x: Edge[Layer], t: Int): IndexedSliceConfig = needs(x.target)(x).elements(t)

    val copies = (for (n <- implant.subGraph.nodes(); t <- tiles) yield (n, t) -> {
      val in = needs(n).map { case (x, b) => port(x).layerTargetIn.index -> b.elements(t) }
      val descs = n.t.inTensorDescs.zipWithIndex.map { case (td, i) =>
        in.get(i).fold(td)(c => td.copy(shape = ShapeScala(c.inclusiveEnd.zip(c.begin).map { case (hi, lo) => hi - lo + 1 })))
      }
      copyOf(n.t, s"${n.t.id}_t$t", descs, in.get(0), outTiles(n)(t))
    }).toMap
    def into(x: Edge[Layer], t: Int, from: LayerOut): LayerEdge =
      LayerEdge(from, copies((x.target, t)).inputs(port(x).layerTargetIn.index))

    // Inside the region copy t feeds copy t of its consumers, through a crop where one needs less.
    val inner = for (x <- implant.subGraph.edges(); t <- tiles) yield {
      val from = copies((x.source, t)).outputs(port(x).layerSourceOut.index)
      val (have, want) = (outTiles(x.source)(t), need(x, t))
      if (have.cfg == want.cfg) List(into(x, t, from))
      else {
        val crop = StrideSlice(s"${copies((x.target, t)).id}_crop${port(x).layerTargetIn.index}",
          want.begin.zip(have.begin).map { case (w, h) => w - h }.toList,
          want.inclusiveEnd.zip(have.begin).map { case (w, h) => w - h + 1 }.toList,
          want.begin.map(_ => 1).toList, Pad2dCfg.NoPad, 0, 0, IndexedSeq(from.tensorDesc), IndexedSeq(TensorOutInfo(from.tensorDesc)))
        List(LayerEdge(from, crop.input), into(x, t, crop.output))
      }
    }

    val (consts, entrance) = implant.inEdges.partition(_.source.t.isInstanceOf[Const])
    // In the tiled net every source of the region feeds all the tiles, so the slicer cuts each tile
    // from it.
    val tiledGraph = Graph(graph.edges() ++ (for (x <- entrance; t <- tiles) yield into(x, t, port(x).layerSourceOut)))
    val sliced = entrance.map(x => (x, needs(x.target)(x))).collect(new DuplicateTileSliceNodes(GraphFinder(tiledGraph)))
      .flatMap { case (x, slices) => slices.zipWithIndex.map { case (slice, t) => (LayerEdge(x.layerSourceOut, slice.input), into(x, t, slice.output)) } }

    val ends = tiles.map(t => copies((e, t)))
    val concat = new Concat(e.t.id, tilingAxis, ends.map(_.outTensorDesc).toIndexedSeq, e.t.outTensorInfo.take(1))
    val joins = ends.zipWithIndex.map { case (l, t) => LayerEdge(l.output, concat.inputs(t)) }
    val replacement = GraphImplant[Layer](
      Graph[Layer](sliced.map(_._2) ++ inner.flatten ++ joins),
      sliced.map(_._1) ++ (for (x <- consts; t <- tiles) yield into(x, t, port(x).layerSourceOut)),
      implant.outEdges.map(x => LayerEdge(concat.output, port(x).layerTargetIn))
    )
    LayerNet(net.name, graph.replace(implant, replacement), net.axisConvention, net.networkId, net.metadata)
  }

  /**
   * layer under id with inputs descs. A Conv2D or MaxPool gets its pads along the axis set so that
   * the span `in` of its data input gives exactly the output span `out` (both inclusive).
   */
  private def copyOf(layer: Layer, id: String, descs: IndexedSeq[TensorDesc], in: Option[IndexedSliceConfig],
                     out: IndexedSliceConfig): Layer = {
    val w = TileWindow.along(layer, tilingAxis)
    def fitted(cfg: Cfg2d, df: DataFormat): Cfg2d = in.fold(cfg) { i =>
      val before = i.begin(tilingAxis) - (w.sw * out.begin(tilingAxis) - w.pl)
      val after = w.sw * out.inclusiveEnd(tilingAxis) + w.kw - 1 - w.pl - i.inclusiveEnd(tilingAxis)
      if (tilingAxis == df.hAxis) cfg.copy(pt = before, pb = after)
      else if (tilingAxis == df.wAxis) cfg.copy(pl = before, pr = after)
      else cfg
    }
    layer match {
      case c: Conv2D =>
        new Conv2D(id, c.groups, fitted(c.cfg, c.dataFormat), c.dataFormat, c.filterLayout, descs, c.outTensorInfo, c.breadcrumbsOpt, c.addValue)
      case m: MaxPool => new MaxPool(id, fitted(m.cfg, m.dataFormat), m.dataFormat, descs, m.outTensorInfo, m.breadcrumbsOpt)
      case l => l.clone(descs, newId = id)
    }
  }
}
