/*
 * Stand-in for the outside DNN model library (altair.dnn.common.model.net.dspInfo): tensor
 * descriptions handed to the DSP library, written from the converter's callers.
 */
package altair.dnn.common.model.net.dspInfo

import altair.dnn.common.tensor.TensorDesc
import dsp.TensorInfo

object TensorInfoJavaConverter {
  def toJava(td: TensorDesc): TensorInfo = new TensorInfo(td.shape.toArray)
}
