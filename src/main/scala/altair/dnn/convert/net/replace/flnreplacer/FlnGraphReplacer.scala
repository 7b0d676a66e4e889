package altair.dnn.convert.net.replace.flnreplacer

import altair.dnn.common.model.net.{Fln, FlnNet}
import altair.graph.lib.graph.{GraphFinder, GraphReplacer}

/**
 * A pass given as one graph replacement over the Flns: the Fln counterpart of LayerGraphReplacer.
 */
trait FlnGraphReplacer extends FlnReplacer {
  val msg: String
  val graphReplacer: GraphReplacer[Fln]

  override def replace(net: FlnNet): FlnNet = {
    val g = GraphFinder(net.flnGraph).findReplace(graphReplacer)
    FlnNet(net.name, g, net.axisConvention, net.networkId, net.metadata)
  }
}
