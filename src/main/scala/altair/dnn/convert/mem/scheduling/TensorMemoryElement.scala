package altair.dnn.convert.mem.scheduling

import altair.dnn.common.model.layers._
import altair.dnn.convert.memorymanager.schedule.MemoryElement

/**
  * A [[MemoryElement]] with [[LayerOut]] info.
  *
  * @param size    size of memory element
  * @param hash    the hash code of this memory element
  * @param layerOut the tensor that is represented by this memory element
  */
case class TensorMemoryElement(
                                 override val size: Int,
                                 hash: Int,
                                 layerOut: Option[LayerOut] = None) extends MemoryElement {

  /**
   * Shows only the tensor option, e.g. "None" for index-built elements.
   */
  override def toString: String = {
      layerOut.toString
  }
}

case object TensorMemoryElement {
  def apply(size: Int, lo: LayerOut): TensorMemoryElement = {
    // Hash is the tensor's own hashCode.
    new TensorMemoryElement(size, lo.hashCode(), Option(lo))
  }
  /**
   * The index doubles as the hash and no tensor is attached, so elements of equal size and index
   * compare equal.
   */
  def apply(size: Int, index : Int): TensorMemoryElement = {
    new TensorMemoryElement(size, index, None)
  }
}
