/*
 * Stand-in for the outside helpers library (helpers): 2-D window and padding configs, written from
 * the converter's callers.
 */
package helpers

/** Kernel, stride, padding (top, bottom, left, right) and dilation of a 2-D window. */
case class Cfg2d(kh: Int, kw: Int, sh: Int, sw: Int, pt: Int, pb: Int, pl: Int, pr: Int, rh: Int = 1, rw: Int = 1) {
  def hasPadding: Boolean = pt != 0 || pb != 0 || pl != 0 || pr != 0
  def withStride(sh: Int, sw: Int): Cfg2d = copy(sh = sh, sw = sw)
  def noPad: Cfg2d = copy(pt = 0, pb = 0, pl = 0, pr = 0)
}

object Cfg2d {
  /** A 1x1 window with the given stride, dilation and padding. */
  def apply(strY: Int, strX: Int, dilY: Int, dilX: Int, padT: Int, padB: Int, padR: Int, padL: Int): Cfg2d =
    new Cfg2d(1, 1, strY, strX, padT, padB, padL, padR, dilY, dilX)
}

/** Pads in HWC order: top, bottom, left, right, channels before, channels after. */
class Pad2dCfg(val pads: Array[Int])

object Pad2dCfg {
  val NoPad: Pad2dCfg = new Pad2dCfg(Array(0, 0, 0, 0, 0, 0))
}
