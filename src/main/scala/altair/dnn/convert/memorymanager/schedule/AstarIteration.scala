/*
 * Defines an AstarEvent case class that carries a single Int field, i.
 */
package altair.dnn.convert.memorymanager.schedule

case class AstarIteration(i: Int) extends AstarEvent
