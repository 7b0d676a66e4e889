package altair.dnn.convert.net

/**
 * The implicit context that Replacers working on a SimpleDirectedGraphNet receive, for the nodes
 * they create.
 */
class IdProvider
