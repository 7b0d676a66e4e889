/*
 * Turns layer nets and Fln nets into vis-style JSON graph files on disk. Each writer picks a graph
 * to render: the cleaned or raw layer graph, the full Fln graph, or a caller-filtered one. It
 * passes that graph to json along with per-node functions for name, label, group and properties,
 * and json builds a VisGraphJson from them. The resulting text is written by writeFile. The Fln
 * writers also build an implicit GraphData, which supplies the output path, the returned file
 * value and the generic per-node properties.
 */
package altair.dnn.convert.new_vis_graph

import java.io.PrintWriter
import java.io.File
import altair.dnn.common.model.net._
import altair.graph.lib.graph.{Node, Graph}
import altair.dnn.common.model.layers.Layer
import uni_extensions.common.allocation.AllocatorResult
import conversion.TaskConvertNetConfig
import newVisjsUtil._
object NewVisGraphUtils {

  
    def writeFile(file: File, content: String): Unit = {
      // Creates any missing parent directories before PrintWriter opens the file, so writing into
      // a fresh output directory does not fail.
      file.getParentFile().mkdirs();
      val pw = new PrintWriter(file)
      pw.write(content)
      pw.close
    }

    



  def layerNetToJson(net: LayerNet, cleanConsts: Boolean = true): String = {
    val g: Graph[Layer] =
      if (cleanConsts)
        // With cleanConsts the graph returned by LayerNet.cleanLayerGraph is rendered; otherwise
        // the net's own layer graph is cast and used as is.
        LayerNet.cleanLayerGraph(net.layerGraph)
      else
        net.layerGraph.asInstanceOf[Graph[Layer]]

    // Layer ids become node names, and the layer kind is used both as the label (through
    // layerLabel) and as the group.
    json(g,
         _.t.id,
         op => layerLabel(op.t),
         _.t.kind,
         getLayerPropsString(_),
         false)
  }

  def getLayerPropsString(layer: Node[Layer]): String = {
    import LayerProps._
    val ls = getLayerProps(layer.t)
    ls.mkString(", ")
  }

  def writeLayer(net: LayerNet,
                 dir: String,
                 suffix: String = "",
                 cleanConsts: Boolean = true): File = {
    val outDir = if (dir.isEmpty) "." else dir
    // For a net named net1, suffix "_a" and an empty dir, the file written and returned is
    // ./net1_layer_a.json.
    val fileName = s"${net.name}_layer${suffix}.json"
    val filePath = new File(outDir + File.separator + fileName)
    writeFile(filePath, layerNetToJson(net, cleanConsts))
    filePath
  }


  // FLN UTILS 

    def flnLabel(fln: Fln): String = fln match {
      // A singleton Fln is labelled by the kind of its one layer; every other Fln is labelled by
      // its own kind.
      case singleton: SingletonFln => 
        layerLabel(singleton.layer) 
      case _ => fln.kind
    }

    def flnKind(fln: Fln): String = flnLabel(fln)

    def writeScheduledFln(net: FlnNet,
                 allocator: AllocatorResult,
                 schedule: Fln => Int,
                  dir: File,
                 suffix: String = "",cfg : TaskConvertNetConfig)
               : String = {
      import net.{flnGraph => g}
      // GraphData is built from the net's full flnGraph; its fileFullPath is where the JSON is
      // written, and its file is what the caller gets back.
      implicit val graphData = new GraphData(net, g, allocator, dir, suffix, cfg)
      import graphData.fileFullPath
      val visjsContent = json(graphData.graph,
                              _.t.id.split("/").mkString("/"),
                              fln => fln.t.kind match {
                                case "Const" =>
                                  fln.t.kind
                                case _ =>

                                  // Non-Const nodes get their schedule step appended. For example,
                                  // a singleton wrapping a layer of kind Conv with schedule 3 is
                                  // labelled "Conv [3]", while a Const node shows only "Const".
                                  flnLabel(fln.t) +  s" [${schedule(fln.t)}]"
                              },
                              fln => flnKind(fln.t),
                              fln => graphData.genericProperties.map(p => p.value(fln)).mkString(", ") +
                                ", \"IO_Properties\" : {" + getFlnProps(fln) + "} ",
                              false)
      writeFile(new File(fileFullPath), visjsContent)
      graphData.file
    }

    def writeFlnFiltered(net: FlnNet,
                 filteredGraph: altair.graph.lib.graph.GraphLike[Fln],
                 allocator: AllocatorResult,
                  dir: File,
                 suffix: String = "",cfg : TaskConvertNetConfig)
               : String = {
      import net.{flnGraph => g}
      implicit val graphData = new GraphData(net, g, allocator, dir, suffix,cfg)
      import graphData.fileFullPath
      // Only the nodes and edges of filteredGraph are emitted, while GraphData is still built from
      // the full flnGraph, so the output path and generic properties are set up without reference
      // to the filter.
      val visjsContent = json(filteredGraph,
                              _.t.id.split("/").mkString("/"),
                              fln => flnLabel(fln.t),
                              fln => flnKind(fln.t),
                              fln => graphData.genericProperties.map(p => p.value(fln)).mkString(", ") + 
                                ", \"IO_Properties\" : {" + getFlnProps(fln) + "} ",
                              false)
      writeFile(new File(fileFullPath), visjsContent)
      graphData.file
    }

    //get layer props regarding fln props
    def getFlnProps(flnNode: altair.graph.lib.graph.Node[Fln]):String = {
      import LayerProps._
      // The Fln's own props come first, then each inner layer's props in nodesByOrder order.
      val layerProps = getLayerProps(flnNode.t)
      // The Fln's own props come first, followed by each inner layer's props in nodesByOrder
      // order.
      val ls = layerProps ::: flnNode.t.nodesByOrder.flatMap(getLayerProps)
      ls.mkString(", ")
    }

        def writeFln(net: FlnNet,
                 allocator: AllocatorResult,
                 dir: File,
                 suffix: String = "",cfg : TaskConvertNetConfig): String = {
      // The full flnGraph is passed as the filter, so every node and edge of the net is written.
      writeFlnFiltered(net, net.flnGraph, allocator, dir, suffix,cfg)
    }   


    def layerLabel(layer: Layer) =    layer.kind
}
