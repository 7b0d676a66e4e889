/*
 * Stand-in for the outside uni model library (uni.model.model.uni.layer): the layer classes the
 * converter names as types only, written from the converter's callers
 * (net/replace/ReshapeBroadcastingSupportReplacer.scala).
 */
package uni.model.model.uni.layer

class FullyConnectedLayer

class ReshapeLayer
