/*
 * Reads and writes an FlnNet as a uni model file. Loading finds the file through UniModelPath and
 * rebuilds the net from the loaded layer graph. Saving turns the net into a layer net, then into a
 * uni model, and writes it with constants kept inside the model file.
 */
package altair.dnn.convert.main

import altair.dnn.common.model.net.FlnNet
import altair.dnn.common.serialization.unimodel.{UniGraphBuilder, UniGraphLoader}
import uni.model.converter.{ConstSavingMethod, UniModelPath, UniModelToGraphDefConverter}

import java.io.File

object FlnNetBuilder {

  def loadUniPb(outputDir: File, fileNameWithoutExtension: String, txtFormat: Boolean): FlnNet = {
    val uniModelPath = new UniModelPath(outputDir.getPath, fileNameWithoutExtension, txtFormat)
    // Both methods build the same UniModelPath from directory, name and format flag, so a file
    // saved with given arguments is found by loading with the same ones.
    val filePath = uniModelPath.toFile.toString
    val layerNet = UniGraphLoader.loadUniFromFile(filePath)
    FlnNet.fromLayerGraph(layerNet)
  }

  def saveUniPb(flnNet: FlnNet, outputDir: File, fileNameWithoutExtension: String, txtFormat: Boolean): File = {
    val layerNet = UniGraphBuilder.flnNetToLayerNet(flnNet)
    val uniModel = UniGraphBuilder.layerNetToUniModel(layerNet)
    val uniModelPath = new UniModelPath(outputDir.getPath, fileNameWithoutExtension, txtFormat)
    UniModelToGraphDefConverter.INSTANCE.convert(uniModel, uniModelPath, ConstSavingMethod.IN_MODEL_FILE)
    uniModelPath.toFile
  }

}
