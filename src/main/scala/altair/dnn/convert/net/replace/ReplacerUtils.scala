/*
 * Cuts per-element float or double vectors named mls down to a sub-tensor selected by per-axis
 * ranges. rangesCalc builds those ranges from begin, end and strides. slicedMl wraps a flat vector
 * as a tensor and slices it. The filter and HWC/CHW variants first choose which axes of the shape
 * the vector spans, based on data format and mlAxis, then pass the matching ranges to slicedMl. A
 * one-element vector comes back unchanged on every path.
 */
package altair.dnn.convert.net.replace

import altair.dnn.common.tensor.{ShapeScala, Tensor}
import uni.model.model.uni.layer.DataFormat

object ReplacerUtils {

  /**
   * Builds one stepped range per axis of inShape, with end exclusive. For example, begin 0, end 6
   * and stride 2 give 0, 2, 4. begin, end and strides need at least as many entries as inShape has
   * axes.
   */
  def rangesCalc(
      begin: List[Int],
      end: List[Int],
      strides: List[Int],
      inShape: ShapeScala
  ): IndexedSeq[Range] = {
    inShape.zipWithIndex.map{ case (_, i) => begin(i) until end(i) by strides(i) }
  }

  def slicedMl(
      mls: IndexedSeq[Float],
      inShape: ShapeScala,
      ranges: IndexedSeq[Range]
  ): IndexedSeq[Float] = {
    if (mls.size == 1) {
      mls
    } else {
      // mls is wrapped as a tensor of shape inShape and cut by ranges, and the flat data of the
      // result is returned.
      val outTensor = Tensor(mls, inShape).slice(ranges)
      outTensor.data.toIndexedSeq
    }
  }

  def getFilterMlSlices(
      mls: IndexedSeq[Float],
      mlAxis: Int,
      shape: ShapeScala,
      ranges: IndexedSeq[Range],
      dataFormat: DataFormat
  ): IndexedSeq[Float] = {
    require(shape.size == 5, {s"got unexpected filterExpanded shape in ConvGroupUnzipReplacer.getFilterMlSlices: $shape, while expected 5d"})
    if (mls.size == 1) {
      mls
    } else {
      dataFormat match {
        // In HWC the values span the axes from mlAxis to the end, so shape and ranges are both cut
        // from there; mlAxis 3 on a 5D shape keeps the last two axes.
        case DataFormat.HWC =>
          ReplacerUtils.slicedMl(mls, ShapeScala(shape.drop(mlAxis)), ranges.drop(mlAxis))
        // In CHW the values span the first two axes, whatever mlAxis is.
        case DataFormat.CHW => ReplacerUtils.slicedMl(mls, ShapeScala(shape.slice(0, 2)), ranges.slice(0, 2))
      }
    }
  }

  def getMlSlicesForHwcChw(
      mls: IndexedSeq[Float],
      mlAxis: Int,
      shape: ShapeScala,
      ranges: IndexedSeq[Range],
      dataFormat: DataFormat
  ): IndexedSeq[Float] = {
    require(shape.size == 3, {s"got unexpected shape in ConvGroupUnzipReplacer.getMlSlicesForHwcChw: $shape, while expected 3d"})
    if (mls.size == 1) {
      mls
    } else {
      dataFormat match {
        case DataFormat.HWC =>
          ReplacerUtils.slicedMl(mls, ShapeScala(shape.drop(mlAxis)), ranges.drop(mlAxis))
        case DataFormat.CHW =>
          // In CHW only axis 0 of the shape and ranges is used, and mlAxis must be 1.
          require(mlAxis == 1, {
            s"got unexpected mlAxis shape in ConvGroupUnzipReplacer.getMlSlicesForHwcChw with chwLayout: expected mlAxis == 1, got $mlAxis"})
          ReplacerUtils.slicedMl(mls, ShapeScala(shape.take(1)), ranges.take(1))
      }
    }
  }

  /**
   * Keeps block sliceIndex of div equal blocks, as group sliceIndex of a grouped conv computes. For
   * example, div 3 and sliceIndex 1 over six values keep indices 2 and 3. div must be nonzero.
   */
  def getMlSlicesByDiv(mls: IndexedSeq[Double], div: Int, sliceIndex: Int): IndexedSeq[Double] = {
    if (mls.size == 1) {
      mls
    } else {
      mls
        .zipWithIndex
        .collect {
          // index / (mls.size / div) gives the block an element falls in. If div is larger than
          // mls.size, the block size is zero and this division throws ArithmeticException.
          case (ml, index) if index / (mls.size / div) == sliceIndex => {
            ml
          }
        }
    }
  }
}
