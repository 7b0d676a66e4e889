/*
 * Reads a Uni model file named by the config and turns one of its graphs into a layer net, an fln
 * net, an fln net with a schedule, or an fln net with memory allocations; a last component writes
 * a net back to a file. The LoadUniModel loaders use UniGraphLoader.loadUniFromFile, stop on an
 * empty graph and hand the net to processVanilla. LoadFromUniModel instead deserializes the model
 * and applies a function it is given. The schedule and allocation builders order layers by the
 * schedule value stored in each layer's allocation properties, then match layer names to fln
 * nodes.
 */
package altair.dnn.convert.main

import altair.dnn.common.allocation.SimpleFlnSchedule
import altair.dnn.common.model.layers.LayerOut
import altair.dnn.common.model.net.{FlnNet, LayerNet}
import altair.dnn.common.serialization.unimodel.{UniGraphBuilder, UniGraphLoader, UniModelSupport}
import altair.dnn.convert.mem.allocation.{Allocator, ConvAllocatorWrapper, NetWithAllocations, NetWithScheduling}
import conversion.fe.FeComponent
import conversion.{ComponentDescription, ConversionConfig, ConvertNetConfig, FailedResult, Format, Result, SuccessfulResult}
import sdsplogger.{ErrorCode, SdspFailException}
import uni.model.model.{UniGraph, UniModel}
import uni_extensions.{ExtendedProperties, Serializer}
import uni_extensions.common.ExitCodes.LoadError
import uni_extensions.common.allocation.AllocationDataPerLayer
import uni_extensions.logging.LoggingKt.Logger

import scala.jdk.CollectionConverters._

/**
 * Template loader whose subclasses choose, in processVanilla, what the loaded net becomes in the
 * step's result.
 */
abstract class LoadUniModel(config: ConversionConfig, desc: ComponentDescription) extends ScalaComponentExecutor(config, desc) {
  def processVanilla(vanilla: LayerNet): Result

  override def execute(previousStep: SuccessfulResult): Result = {
    Logger.debug("Loading layer graph")
    Logger.info("Loading Uni")

    // cfg.graphIndex selects which graph of the file to load; the previous step's result is not
    // read.
    val net = UniGraphLoader.loadUniFromFile(cfg.inputFile.getPath, cfg.graphIndex)
    Logger.debug("Loading done")
    // The clone takes cfg.netName, so every later result carries that name.
    val vanilla: LayerNet = net.clone(cfg.netName)
    if (vanilla.layerGraph.isEmpty) {
      val msg = s"${cfg.netName} graph is empty"
      Logger.info(s"\n$msg")
      // An empty graph ends the chain here with LoadError, and the message names the net.
      return new FailedResult("Conversion", LoadError, msg, null)
    }
    processVanilla(vanilla)
  }

  override def sourceFormat(): Format = desc.getSourceFormat

  override def targetFormat(): Format = desc.getTargetFormat
}

class LoadUniToLayerNet(config: ConversionConfig, desc: ComponentDescription) extends LoadUniModel(config, desc) {
  override def processVanilla(vanilla: LayerNet): Result = new SuccessfulResult(vanilla)
}

class LoadUniToFlnNet(config: ConversionConfig, desc: ComponentDescription) extends LoadUniModel(config, desc) {
  override def processVanilla(vanilla: LayerNet): Result = new SuccessfulResult(FlnNet.fromLayerGraph(vanilla))
}

class LoadUniToFln(config: ConversionConfig, desc: ComponentDescription) extends LoadUniModel(config, desc) {
  override def processVanilla(vanilla: LayerNet): Result = new SuccessfulResult(FlnNet.fromLayerGraph(vanilla))
}

/**
 * The conversion is a plain function. The component helpers below cast the config to
 * ConvertNetConfig inside that function, so the cast runs when the step executes and throws
 * ClassCastException for any other config type.
 */
case class LoadFromUniModel(config: ConversionConfig,
                            desc: ComponentDescription,
                            processVanilla: (UniGraph => Any))
  extends ScalaComponentExecutor(config, desc) {

  override def execute(previousStep: SuccessfulResult): Result = {
    val uniModel: UniModel = Serializer.load(cfg.inputFile.getPath)
    val vanilla = UniModelSupport.getUniGraphByIndex(uniModel, cfg.graphIndex)
    // Whatever the function returns becomes the success value; unlike LoadUniModel, an empty graph
    // is not rejected here.
    val processed = processVanilla(vanilla)
    new SuccessfulResult(processed)
  }

  override def sourceFormat(): Format = desc.getSourceFormat

  override def targetFormat(): Format = desc.getTargetFormat
}

object LoadUniToFlnNetWithAllocations {
  def component(config: ConversionConfig): LoadFromUniModel =
      LoadFromUniModel(config, FeComponent.UniModelFile__NetWithAllocations, uniGraphToNetWithAllocations(_, config.asInstanceOf[ConvertNetConfig]))

  def uniGraphToNetWithAllocations(uniGraph: UniGraph, cfg: ConvertNetConfig): NetWithAllocations = {
    val vanilla: LayerNet = UniGraphLoader.loadUniGraph(uniGraph)
    val flnNet = FlnNet.fromLayerGraph(vanilla)
    // Maps fln id to node; the layer names collected below are looked up against these ids.
    val flnByName = flnNet.flnGraph.nodesVals.map(fln => fln.id -> fln).toMap
    // Layers without allocation data get the error allocation
    var allocations = uniGraph.getLayerNode.asScala.map(l => {
      val dataPerLayer = ExtendedProperties.getTheAllocations.valueFrom(l)
      // A layer without the allocations property gets the error allocation instead of null, so the
      // sort and lookups below never meet null data.
      val fusedData = if (dataPerLayer != null) dataPerLayer else AllocationDataPerLayer.error()
      l.getName -> fusedData
    }).toList

    val order =
        // Sorting by the stored schedule value gives the execution order. For example, layers a, b
        // and c with schedules 2, 0 and 1 come out as b, c, a.
        if (allocations.exists(_._2 == AllocationDataPerLayer.error())) allocations.sortBy(_._2.schedule)
        else allocations.sortBy(_._2.schedule)

    val flnList = order.map(a => flnByName.get(a._1) match {
      case Some(fln) => fln
      // A layer name with no fln node of the same id stops the conversion.
      case None => throw new SdspFailException(ErrorCode.GeneralError, s"Could not find fln named ${a._1}", null)
    })
    val allocByName = allocations.toMap
    val flnSchedule = SimpleFlnSchedule(flnList, flnNet.flnGraph)

    // Finds the producing layer's allocation data by id and returns the dynamic memory of output
    // number lo.index; an id missing from allocByName throws NoSuchElementException.
    def dynamicSize(lo: LayerOut): Int = {
      val allocData = allocByName(lo.layer.id)
      allocData.outputSizes.get(lo.index).dynamicMemory
    }

    Logger.debug(s"Current cfg.zapScheduler(): ${cfg.zapScheduler()}, isLegacy: ${cfg.zapScheduler().getLegacy}")
    val allocatorResult =
        // The legacy flag of the zapScheduler setting chooses which allocator runs.
        if (cfg.zapScheduler().getLegacy) {
          // The legacy allocator takes each output's size from the loaded allocation data
          Allocator(flnNet, flnSchedule, dynamicSize, cfg).getAllocatorResult()
        } else {
          // This path is not given dynamicSize, so the loaded per-output sizes are not passed to
          // it.
          ConvAllocatorWrapper.useConvAllocator(flnNet, flnSchedule, cfg)
        }
    NetWithAllocations(flnNet, allocatorResult, flnSchedule)
  }
}

object LoadUniToFlnNetWithSchedule {

  def component(config: ConversionConfig): LoadFromUniModel =
      LoadFromUniModel(config, FeComponent.UniModelFile__NetWithScheduling, uniGraphToNetWithSchedule(_, config.asInstanceOf[ConvertNetConfig]))

  /**
   * Loads and orders layers the same way as uniGraphToNetWithAllocations, but stops once the
   * schedule is built.
   */
  def uniGraphToNetWithSchedule(uniGraph: UniGraph, cfg: ConvertNetConfig): NetWithScheduling = {
    val vanilla: LayerNet = UniGraphLoader.loadUniGraph(uniGraph)
    val flnNet = FlnNet.fromLayerGraph(vanilla)
    val flnByName = flnNet.flnGraph.nodesVals.map(fln => fln.id -> fln).toMap
    // Layers without allocation data get the error allocation
    var allocations = uniGraph.getLayerNode.asScala.map(l => {
      val dataPerLayer = ExtendedProperties.getTheAllocations.valueFrom(l)
      val fusedData = if (dataPerLayer != null) dataPerLayer else AllocationDataPerLayer.error()
      l.getName -> fusedData
    }).toList

    val order =
        if (allocations.exists(_._2 == AllocationDataPerLayer.error())) allocations.sortBy(_._2.schedule)
        else allocations.sortBy(_._2.schedule)

    val flnList = order.map(a => flnByName.get(a._1) match {
      case Some(fln) => fln
      case None => throw new SdspFailException(ErrorCode.GeneralError, s"Could not find fln named ${a._1}", null)
    })
    val flnSchedule = SimpleFlnSchedule(flnList, flnNet.flnGraph)
    NetWithScheduling(flnNet, flnSchedule)
  }

}

/**
 * Saves an FlnNet or a LayerNet from the previous step into cfg.outputDir. The result value is the
 * base file name, not the path written.
 */
class ResultToFile(config: ConversionConfig, desc: ComponentDescription) extends ScalaComponentExecutor(config, desc) {

  override def execute(previousStep: SuccessfulResult): Result = {
    previousStep.getValue match {
      case x: FlnNet =>
        // The suffix keeps the output file of an fln net apart from that of a layer net with the
        // same name.
        val fileNameWithoutExtension = x.name + "_fln_net_without_schedule"
        val newFile = FlnNetBuilder.saveUniPb(x, cfg.outputDir, fileNameWithoutExtension, txtFormat = false)
        Logger.debug(s"Wrote FlnNet to $newFile")
        new SuccessfulResult(fileNameWithoutExtension)
      case x: LayerNet =>
        val fileNameWithoutExtension = x.name + "_layer_net_without_schedule"
        // The layer net is written with cfg.networkOrdinal; the fln net path passes no ordinal.
        val newFile = UniGraphBuilder.saveLayerNet(cfg.outputDir.toString, fileNameWithoutExtension, x, ordinal = cfg.networkOrdinal)
        Logger.debug(s"Wrote LayerNet to $newFile")
        new SuccessfulResult(fileNameWithoutExtension)
      // Any other kind of value throws NotImplementedError instead of producing a file.
      case x: AnyRef => throw new NotImplementedError(s"Can't write object $x")
    }
  }

  override def sourceFormat(): Format = desc.getSourceFormat

  override def targetFormat(): Format = desc.getTargetFormat
}
