/*
 * Stand-in for the outside DNN model library (altair.dnn.common.model.net.action): a step run on a
 * LayerNet, written from the converter's callers.
 */
package altair.dnn.common.model.net.action

import altair.dnn.common.model.net.LayerNet

trait LayerNetAction {
  def execute(net: LayerNet): LayerNet
}
