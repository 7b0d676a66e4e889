/*
 * Fuses a Split that fans out into parallel Conv2D branches, each optionally followed by an
 * activation and rejoined at a Concat, into one grouped Conv2D, plus one activation when the
 * branches have one. replace runs the activation pattern first and then the plain pattern on the
 * result. Each run goes through replaceHelper, which finds single-branch matches, groups them into
 * diamonds keyed by their Concat, validates each diamond and swaps it for the implant built by
 * createNewConvGroup. Branches are ordered by the split output they use, and that order fixes how
 * branch filters, biases and their ml lists are concatenated.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers._
import altair.dnn.common.model.net.{LayerEdge, LayerNet}
import altair.dnn.common.model.QtypeScala
import altair.dnn.common.errors._
import altair.dnn.common.util.RequireUtils.requireIntsEqual
import altair.dnn.common.tensor.{Tensor, TensorDesc, TensorOutInfo}
import altair.graph.lib.matcher.Matcher
import altair.graph.lib.graph._

import dsp.DspLayerAdvisor
import uni_extensions.logging.LoggingKt.Logger
import uni_extensions.common.QtypeSignedness

case class ConvGroupZipReplacer() extends LayerReplacer {

	/**
	 * The second pass works on the net returned by the first, so a diamond fused with its
	 * activation is already gone when the plain pattern is searched.
	 */
	override def replace(net: LayerNet): LayerNet = {
		val zippedWithActivation = replaceHelper(net, findQueryWithActivation, withActivation = true)
		replaceHelper(zippedWithActivation, findQueryWithoutActivation, withActivation = false)
	}

	/**
	 * Pattern of one branch: a Split feeding a Conv2D that feeds a Concat. Each match covers one
	 * branch only, so a whole diamond is assembled later from all matches sharing one Concat.
	 */
	val findQueryWithoutActivation = new GraphFindQuery[Layer]() {
		val matcher: Graph[Matcher[Layer]] = GraphBuilder[Matcher[Layer]](
			SplitMatcher(0),
			Conv2DMatcher(2),
			ConcatMatcher(5)
		)
	}

	/**
	 * Same branch pattern with an activation between the Conv2D and the Concat.
	 */
	val findQueryWithActivation = new GraphFindQuery[Layer]() {
		val matcher: Graph[Matcher[Layer]] = GraphBuilder[Matcher[Layer]](
			SplitMatcher(0),
			Conv2DMatcher(2),
			ActivationMatcher(4),
			ConcatMatcher(5)
		)
	}

	def replaceHelper(net: LayerNet, findQuery: GraphFindQuery[Layer], withActivation: Boolean): LayerNet = {
		val withWithout = if (withActivation) "with" else "without"
		Logger.debug(s"Performing conv group zip $withWithout activation replacement")
		val layerGraph = GraphFinder[Layer](net.layerGraph)

		// findWithDuplicates yields one entry per matched branch; if nothing matches, the same net
		// object is returned.
		val allWalks = layerGraph.findWithDuplicates(findQuery)
		if (allWalks.isEmpty) {
			net
		}
		else {
			// Rewire (replace) the matches
			// 0. go over the found matches, group by last node
			// 1. add the new sub-graph
			// 2. re-wire the neighbours
			// 3. remove old nodes and edges

			val groupedWalksList = allWalks.groupBy(_.found.subGraph.topoSortDfs().last.t.id).map(_._2).toList

			// sort groups according to the casading order
			val topoSortedLayers = layerGraph.topoSortDfs()
			// Walks were grouped above by the id of each match's last node, the Concat, so one
			// group is one diamond; groups are then ordered by that Concat's position in the whole
			// graph's DFS topological order.
			val sortedGroupedWalksList = groupedWalksList.sortBy { w =>
				val lastNode = w.head.found.subGraph.topoSortDfs().last
				topoSortedLayers.indexOf(lastNode)
			}

			// Each group is collected and rewritten against the graph produced by the previous
			// fold step; a diamond failing either check is left as is.
			val replaced: GraphLike[Layer] = sortedGroupedWalksList.zipWithIndex.foldLeft(layerGraph) {
				case (g, (groupedWalks, ind)) =>
					val foundGraphImplant = collectDiamond(g, groupedWalks)

					if (isValidGroupConv(foundGraphImplant) && foundGraphIsValidDiamond(foundGraphImplant)) {
						val replacedGraphImplant = createNewConvGroup(g, groupedWalks, foundGraphImplant, withActivation, ind)
						Logger.debug("replacing inside conv group zip replacer")
						g.replace(foundGraphImplant, replacedGraphImplant)
					} else {
						g
					}
			}

			// Only the layer graph changes; name, axis convention, network id and metadata are
			// carried over.
			LayerNet(net.name, replaced, net.axisConvention, net.networkId, net.metadata)
		}
	}

	/**
	 * Const sources such as filters and biases are ignored, so a diamond qualifies only with a
	 * Split as its one remaining source and a Concat as its single sink.
	 */
	private def foundGraphIsValidDiamond(graphImplant: GraphImplant[Layer]): Boolean = {
		val nonConstSources = graphImplant.subGraph.sources.collect { case n if !n.t.isInstanceOf[Const] => n.t }
		val srcOk = nonConstSources.size == 1 && nonConstSources.head.isInstanceOf[Split]

		val sinks = graphImplant.subGraph.sinks
		val sinkOk = sinks.size == 1 && sinks.head.t.isInstanceOf[Concat]
		srcOk && sinkOk
	}

	/**
	 * Takes the first node of the implant's topological order as the split and counts its out
	 * edges inside the implant as the group count, e.g. three branches give groups = 3.
	 */
	private def isValidGroupConv(foundGraphImplant: GraphImplant[Layer]): Boolean = {
		val split = foundGraphImplant.subGraph.topoSort.head
		val firstOutEdges = foundGraphImplant.subGraph.outEdges(split)

		val allConvs = foundGraphImplant.subGraph.outEdges(split).map(_.target.t).collect{case a: Conv2D => a}
		val cfgs = allConvs.map(_.cfg)
		// All Conv2D branches must share one cfg and one output sign, or they cannot become a
		// single grouped conv.
		if (cfgs.toSet.size > 1) {
			return false
		}
		// check that all signs are the same
		if (allConvs.map(_.outTensorInfo.head.qtype.sign).toSet.size > 1) {
			return false
		}
		// Channel counts come from the first branch's filter shape at indices 2 and 3; the DSP
		// advisor then decides from kernel size, groups and channels whether the grouped conv is
		// allowed.
		val conv = firstOutEdges.head.target.t.asInstanceOf[Conv2dLike]
		val ci = conv.filters.shape(2)
		val co = conv.filters.shape(3)
		val groups = firstOutEdges.size
		DspLayerAdvisor.isValidConvGroup(conv.cfg.kh, conv.cfg.kw, groups, ci, co)
	}

	def createNewConvGroup(layerGraph: GraphLike[Layer],
									 groupedWalks: List[GraphFindEntry[Layer]],
									 oldImplant: GraphImplant[Layer],
									 withActivation: Boolean,
									 ind: Int): GraphImplant[Layer] = {
		val convs = oldImplant.subGraph.nodesVals.collect{case c: Conv2D => c}
		val dataFormat = convs.head.dataFormat
		val filterLayout = convs.head.filterLayout

		// These requires repeat foundGraphIsValidDiamond and fail loudly if the method is given an
		// unchecked implant.
		val nonConstSources = oldImplant.subGraph.sources.collect { case Node(ta, _) if !ta.isInstanceOf[Const] => ta }
		require(nonConstSources.size == 1, "found too many non-const sources in conv group diamond: " + nonConstSources)
		val splitLayer = nonConstSources.head
		require(splitLayer.isInstanceOf[Split], "no split found, instead: " + splitLayer)

		val sinks = oldImplant.subGraph.sinks
		require(sinks.size == 1, "found too many sinks sources in conv group diamond: " + sinks)
		val concatLayer = sinks.head.t
		require(concatLayer.isInstanceOf[Concat], "no concat found, instead: " + concatLayer)

		// Ordering branches by split output index makes the merged filters and biases follow the
		// same order as the split's channel slices.
		val sortedWalks = sortWalks(layerGraph, groupedWalks)

		val convFilters = collectSortedConsts(collectFilters(oldImplant.allEdges, sortedWalks))
		val convBiases = collectSortedConsts(collectBiases(oldImplant.allEdges, sortedWalks))

		val (convFilterLayer, groupSize) = createConvFilterLayer(convFilters)
		val convBiasLayer = createConvBiasesLayer(convBiases, groupSize)

		// The grouped conv reads the split's input directly, so its first input descriptor is
		// taken from the split's input.
		val cgInTensorDescs = IndexedSeq(
			splitLayer.inputs.head.tensorDesc,
			TensorDesc(convFilterLayer.shape),
			TensorDesc(convBiasLayer.shape)
		)

		// One cfg per branch, all required equal; cfgs.head then configures the new conv.
		val cfgs = sortedWalks.map(_.found.subGraph.nodesVals.collect { case c: Conv2dLike => c }.head.cfg)

		requireIntsEqual(cfgs.size, sortedWalks.size, "cfgs.size", "sortedWalks.size")
		require(cfgs.tail.forall(_ == cfgs.head), "conv2d cfgs are not equal")

		// check if we have activation
		if (withActivation) {
			// have activation for conv1
			val oldConvs = sortedWalks.flatMap(_.found.subGraph.nodesVals.collect { case c: Conv2dLike => c })
			// If every branch conv has the same output qtype, its ml and sign are reused.
			// Otherwise each listed activation falls back to a fixed signed ml, Swish to its own
			// output qtype and any other activation to the Concat's output qtype.
			val oldConvDistinctQTypes = oldConvs.map(_.outTensorInfo.head.qtype).distinct

			// The first sorted branch's activation stands for all branches; get throws if that
			// branch has none.
			val oldActivation = sortedWalks.head.found.subGraph.nodesVals.find(_.isInstanceOf[Activation]).get.asInstanceOf[Activation]

			val (newConvMls: IndexedSeq[Float], newConvSignedness: QtypeSignedness) = oldActivation match {
				case _: Sigmoid =>
					if (oldConvDistinctQTypes.size == 1) {
						(QtypeScala.scml(oldConvDistinctQTypes.head), oldConvDistinctQTypes.head.sign)
					} else {
						(IndexedSeq(8.0f), QtypeSignedness.QtypeSigned)
					}
				case _: Tanh =>
					if (oldConvDistinctQTypes.size == 1) {
						(QtypeScala.scml(oldConvDistinctQTypes.head), oldConvDistinctQTypes.head.sign)
					} else {
						(IndexedSeq(4.0f), QtypeSignedness.QtypeSigned)
					}
				case _: Sin =>
					if (oldConvDistinctQTypes.size == 1) {
						(QtypeScala.scml(oldConvDistinctQTypes.head), oldConvDistinctQTypes.head.sign)
					} else {
						(IndexedSeq(4.0f), QtypeSignedness.QtypeSigned)
					}
				case _: Cos =>
					if (oldConvDistinctQTypes.size == 1) {
						(QtypeScala.scml(oldConvDistinctQTypes.head), oldConvDistinctQTypes.head.sign)
					} else {
						(IndexedSeq(4.0f), QtypeSignedness.QtypeSigned)
					}
				case swi: Swish =>
					if (oldConvDistinctQTypes.size == 1) {
						(QtypeScala.scml(oldConvDistinctQTypes.head), oldConvDistinctQTypes.head.sign)
					} else {
						(QtypeScala.scml(swi.outTensorInfo.head.qtype), swi.outTensorInfo.head.qtype.sign)
					}
				case _ =>
					(QtypeScala.scml(concatLayer.outTensorInfo.head.qtype), concatLayer.outTensorInfo.head.qtype.sign)
			}

			// The conv output keeps the Concat's semantics but gets the ml and signedness chosen
			// above, set on the Concat qtype's own ml axis.
			val newConvOutTensor = concatLayer.outTensorInfo.map(t => {
				// TODO: take run-time shift into account!
				TensorOutInfo(
					t.qtype.withMl(t.qtype.mlAxis, QtypeScala.floatsToJava(newConvMls)).withSignedness(newConvSignedness),
					t.semantics
				)
			})

			// The new conv gets the Concat id with a _cg suffix and groups equal to the number of
			// branches.
			val newConv2D = Conv2D(
				concatLayer.id + "_cg",
				groupedWalks.size,
				cfgs.head,
				dataFormat,
				filterLayout,
				cgInTensorDescs,
				newConvOutTensor)

			// The cloned activation takes over the Concat's id and output info, so consumers of
			// the old Concat keep seeing the same layer id and qtype.
			val newActivation = oldActivation.clone(
				IndexedSeq(newConv2D.output.tensorDesc),
				concatLayer.outTensorInfo,
				newLayerId = concatLayer.id
			)

			// connect everything
			val innerEdges = List(
				new LayerEdge(convFilterLayer.out, newConv2D.filters),
				new LayerEdge(convBiasLayer.out, newConv2D.bias),
				new LayerEdge(newConv2D.output, newActivation.input)
			)
			// The split's in edge is kept only while the split still feeds a layer outside the diamond.
			val keepOriginalInEdge = oldImplant.outEdges.exists(_.source.t == splitLayer) && oldImplant.inEdges.size > 0
			// Edges into the split are re-pointed at the conv input, and other incoming edges pass
			// through. When keepOriginalInEdge holds, the original incoming edges are appended
			// too, so the split keeps its input for its outside consumer.
			val inEs = oldImplant.inEdges.collect {
				case e: LayerEdge if e.target.t == splitLayer =>
					LayerEdge(e.layerSourceOut -> newConv2D.input)
				case e: LayerEdge => e
			} ::: (if (keepOriginalInEdge) {
				oldImplant.inEdges
			} else Nil)
			// Edges leaving the Concat now leave the activation output; edges leaving other
			// layers, such as the split's outside consumers, are kept.
			val outEs = oldImplant.outEdges.collect {
				case e: LayerEdge if e.source.t == concatLayer =>
					LayerEdge(newActivation.output -> e.layerTargetIn)
				case e: LayerEdge => e
			}

			GraphImplant(Graph(innerEdges), inEs, outEs)
		} else {
			val newConv2D = Conv2D(
				concatLayer.id + "_cg",
				groupedWalks.size,
				cfgs.head,
				dataFormat,
				filterLayout,
				cgInTensorDescs,
				concatLayer.outTensorInfo)

			// With no activation, the conv itself stands in for the Concat, so it is cloned under
			// the Concat's id.
			val fixedConvGroup = newConv2D.clone(newLayerId = concatLayer.id)

			// connect everything
			val innerEdges = List(
				new LayerEdge(convFilterLayer.out, fixedConvGroup.filters),
				new LayerEdge(convBiasLayer.out, fixedConvGroup.bias),
			)

			// Same rewiring as the activation branch, but edges go to and from the conv, and the
			// original split in-edges are not re-added.
			val inEs = oldImplant.inEdges.collect {
				case e: LayerEdge if e.target.t == splitLayer =>
					LayerEdge(e.layerSourceOut -> fixedConvGroup.input)
				case e: LayerEdge => e
			}
			val outEs = oldImplant.outEdges.collect {
				case e: LayerEdge if e.source.t == concatLayer =>
					LayerEdge(fixedConvGroup.output -> e.layerTargetIn)
				case e: LayerEdge => e
			}

			GraphImplant(Graph(innerEdges), inEs, outEs)
		}
	}

	/**
	 * Sort key is the split output index a branch uses; e.g. branches on outputs 2, 0, 1 come out
	 * as 0, 1, 2. The require fails unless exactly one edge of the match leaves its first node.
	 */
	def sortWalks(layerGraph: GraphLike[Layer], groupedWalks: List[GraphFindEntry[Layer]]) = {
		groupedWalks.sortBy { gw =>
			val topoSorted = gw.found.subGraph.topoSortDfs()
			// TODO: make sure this is a split
			val splitNode = topoSorted.head
			val indexes = gw.found.subGraph.edges.collect {
				case e: LayerEdge if e.source == splitNode => e.layerSourceOut.index
			}
			require(indexes.size == 1, s"expecting one edge to leave from $splitNode but instead got ${indexes.size}")
			indexes.head
		}
	}

	/**
	 * Pairs each Const feeding a conv's filters input with the position of the sorted branch
	 * holding that conv.
	 */
	def collectFilters(es: List[Edge[Layer]], sortedWalks: List[GraphFindEntry[Layer]]): List[(Layer, Int)] = {
		es.collect { case e: LayerEdge if e.layerSourceOut.layer.isInstanceOf[Const] && e.layerTargetIn.layer.isInstanceOf[Conv2dLike] && e.layerTargetIn == e.layerTargetIn.layer.asInstanceOf[Conv2dLike].filters =>
			e.layerSourceOut.layer -> indexOf(sortedWalks, e.layerTargetIn.layer)
		}
	}

	/**
	 * Matches by layer id rather than node identity and gives -1 when no branch contains the
	 * layer.
	 */
	def indexOf(sortedWalks: List[GraphFindEntry[Layer]], layer: Layer): Int = sortedWalks.indexWhere { w =>
		w.found.subGraph.nodesVals.map(_.id).contains(layer.id)
	}

	/**
	 * Same as collectFilters, but for Consts feeding a conv's bias input.
	 */
	def collectBiases(es: List[Edge[Layer]], sortedWalks: List[GraphFindEntry[Layer]]): List[(Layer, Int)] = {
		es.collect { case e: LayerEdge if e.layerSourceOut.layer.isInstanceOf[Const] && e.layerTargetIn.layer.isInstanceOf[Conv2dLike] && e.layerTargetIn == e.layerTargetIn.layer.asInstanceOf[Conv2dLike].bias =>
			e.layerSourceOut.layer -> indexOf(sortedWalks, e.layerTargetIn.layer)
		}
	}

	/**
	 * Stable sort by branch position, then cast; the pairs from collectFilters and collectBiases
	 * hold only Const layers.
	 */
	def collectSortedConsts(tuples: List[(Layer, Int)]): List[Const] = {
		tuples.sortBy(_._2).map(_._1.asInstanceOf[Const])
	}

	/**
	 * groupSize is the per-branch output channel count: e.g. four filters of 16 output channels
	 * concatenate to 64 on axis 3, giving 64 / 4 = 16. Lut consts, those with recurrent values,
	 * are rejected, and the merged const carries none.
	 */
	def createConvFilterLayer(convFilters: List[Const]): (Const, Int) = {
		val convFilterTensor = magicallyCreateFilters(convFilters)
		val convFiltersTensorId = convFilters.head.id + "_cg"
		val groupSize = convFilterTensor.shape(3) / convFilters.size
		val convFilterTensorInfo = collectMls(convFilters, groupSize, mlAxis = 3)
		DnnRequire.apply(
			convFilters.forall(c => c.recurrentValuesOpt.isEmpty),
			ReplacerErrorMessage(s"Can't combine lut consts with regular const\ngot: $convFilters")
		)
		val recurrentValuesOpt = None
		Const(convFiltersTensorId, convFilterTensor, convFilterTensorInfo, recurrentValuesOpt) -> groupSize
	}

	/**
	 * Appends the branch filters one after another along axis 3, the axis createConvFilterLayer
	 * divides into groups.
	 */
	def magicallyCreateFilters(convFilters: List[Const]): Tensor = {
		val filterTensors = convFilters.map(_.tensor)
		filterTensors.reduceLeft((res, t) => res.concat(t, 3))
	}

	/**
	 * Builds one ml list from all layers' qtypes: a layer with a single ml contributes it
	 * groupSize times, and a per-channel list is taken as is. E.g. mls 0.5 and 0.25 with groupSize
	 * 3 give 0.5, 0.5, 0.5, 0.25, 0.25, 0.25. The first layer supplies the rest of the qtype and
	 * the semantics.
	 */
	def collectMls(xs: List[Layer], groupSize: Int, mlAxis: Int): TensorOutInfo = {
		val tois = xs.flatMap(_.outTensorInfo).toIndexedSeq
		val first = tois.head
		val mls = tois.flatMap(toi => {
			val toiMls = QtypeScala.scml(toi.qtype)
			// a single ml is repeated for every element of the group
			if (toiMls.size == 1) {
				IndexedSeq.fill(groupSize)(toiMls.head)
			} else {
				toiMls
			}
		})
		TensorOutInfo(
			first.qtype.withMl(mlAxis, QtypeScala.floatsToJava(mls)),
			first.semantics
		)
	}

	/**
	 * Biases are merged on axis 0 with their mls laid out on axis 0, using the groupSize derived
	 * from the filters.
	 */
	def createConvBiasesLayer(convBiases: List[Const], groupSize: Int): Const = {
		val convBiasesTensor = magicallyCreateBiases(convBiases)
		val convBiasesTensorId = convBiases.head.id + "_cg"
		val convBiasesTensorInfo = collectMls(convBiases, groupSize, mlAxis = 0)
		DnnRequire.apply(
			convBiases.forall(c => c.recurrentValuesOpt.isEmpty),
			ReplacerErrorMessage(s"Can't combine lut consts with regular const\ngot: $convBiases")
		)
		val recurrentValuesOpt = None
		Const(convBiasesTensorId, convBiasesTensor, convBiasesTensorInfo, recurrentValuesOpt)
	}

	def magicallyCreateBiases(convBiases: List[Const]): Tensor = {
		Tensor.concat(convBiases.map(_.tensor), axis = 0)
	}

	/**
	 * A diamond is every in-edge, in the current graph, of every branch node but the first. This
	 * takes split-to-conv edges, filter and bias edges and edges into activations and the Concat,
	 * but leaves out edges into the split. distinct drops the Concat in-edges each branch adds
	 * again.
	 */
	def collectDiamond(graph: GraphLike[Layer], groupedWalks: List[GraphFindEntry[Layer]]): GraphImplant[Layer] = {
		val edges = groupedWalks.flatMap { gw =>
			val ns = gw.found.subGraph.topoSortDfs()
			// dont add the first node (to avoid capturing the split)
			ns.drop(1).flatMap(graph.inEdges(_))
		}
		val subgraph = Graph(edges.distinct)
		GraphImplant(graph, subgraph)
	}
}
