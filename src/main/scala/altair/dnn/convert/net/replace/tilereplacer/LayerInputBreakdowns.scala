package altair.dnn.convert.net.replace.tilereplacer

import altair.dnn.common.model.layers.Layer
import altair.graph.lib.graph.Edge

/**
 * Holds the in shape breakdowns for a set of layers/edges.
 * @param breakdownMap
 *   a map of edge -> in shape breakdown. Each entry in the map is treated as independent of the rest of map (i.e. not
 *   necessarily related to each other).
 */
private[convert] case class LayerInputBreakdowns(breakdownMap: Map[Edge[Layer], InShapeBreakdown])
