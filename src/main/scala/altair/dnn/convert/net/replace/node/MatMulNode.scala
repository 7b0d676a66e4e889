package altair.dnn.convert.net.replace.node

/**
 * The layer payload of a matrix multiplication node, the counterpart of uni's FullyConnectedLayer
 * for Replacer.run.
 */
class MatMulNode
