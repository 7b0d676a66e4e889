/*
 * Defines an AstarEvent case class that carries a single Double field, cutDepth.
 */
package altair.dnn.convert.memorymanager.schedule

case class AstarProgress(cutDepth: Double) extends AstarEvent
