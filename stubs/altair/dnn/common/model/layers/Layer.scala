/*
 * Stand-in for the outside DNN model library (altair.dnn.common.model.layers): the layer and its
 * output port, as far as the memory scheduler's files name them.
 */
package altair.dnn.common.model.layers

abstract class Layer {
  def id: String
}

abstract class LayerOut
