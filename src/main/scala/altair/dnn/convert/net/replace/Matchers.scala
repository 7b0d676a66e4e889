package altair.dnn.convert.net.replace

import altair.dnn.common.model.layers._
import altair.graph.lib.graph.Node
import altair.graph.lib.matcher.{Matcher, TypeMatcher}

/*
 * Pattern nodes of the layer replacers: `i` only keeps the nodes of one pattern apart.
 */
case class ActivationMatcher(i: Int) extends TypeMatcher[Layer, Activation]
case class AddMatcher(i: Int) extends TypeMatcher[Layer, Add]
case class BatchNormMatcher(i: Int) extends TypeMatcher[Layer, BatchNorm]
case class ConcatMatcher(i: Int) extends TypeMatcher[Layer, Concat]
case class ConstMatcher(i: Int) extends TypeMatcher[Layer, Const]
case class Conv2DMatcher(i: Int) extends TypeMatcher[Layer, Conv2D]
case class DevNullMatcher(i: Int) extends TypeMatcher[Layer, DevNull]
case class ExpandDimsMatcher(i: Int) extends TypeMatcher[Layer, ExpandDims]
case class IdentityMatcher(i: Int) extends TypeMatcher[Layer, Identity]
case class MatMulBiasMatcher(i: Int) extends TypeMatcher[Layer, MatMulBias]
case class MulMatcher(i: Int) extends TypeMatcher[Layer, Mul]
case class PreluMatcher(i: Int) extends TypeMatcher[Layer, Prelu]
case class ReluMatcher(i: Int) extends TypeMatcher[Layer, Relu]
case class ReluXMatcher(i: Int) extends TypeMatcher[Layer, ReluX]
case class ReshapeMatcher(i: Int) extends TypeMatcher[Layer, Reshape]
case class SigmoidMatcher(i: Int) extends TypeMatcher[Layer, Sigmoid]
case class SplitMatcher(i: Int) extends TypeMatcher[Layer, Split]
case class SqueezeMatcher(i: Int) extends TypeMatcher[Layer, Squeeze]

/** Matches any layer. */
case class AnyLayer(i: Int) extends Matcher[Layer] {
  override def matches[B <: Layer](m: B): Boolean = true
}

/** Matches a layer that has an output. */
val layerWithOutput: Matcher[Layer] = new Matcher[Layer] {
  override def matches[B <: Layer](m: B): Boolean = m.outputs.nonEmpty
}

/*
 * The matched layers, in the order of the given nodes, cast to the types the caller names.
 */
def convert[T](nodes: Seq[Node[Layer]]): T = nodes.head.t.asInstanceOf[T]

def convert1[T](nodes: Seq[Node[Layer]]): T = convert[T](nodes)

def convert2[A, B](nodes: Seq[Node[Layer]]): (A, B) =
  (nodes(0).t.asInstanceOf[A], nodes(1).t.asInstanceOf[B])

def convert3[A, B, C](nodes: Seq[Node[Layer]]): (A, B, C) =
  (nodes(0).t.asInstanceOf[A], nodes(1).t.asInstanceOf[B], nodes(2).t.asInstanceOf[C])
