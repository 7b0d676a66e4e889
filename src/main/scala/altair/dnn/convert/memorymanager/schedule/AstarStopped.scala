/*
 * The counterpart of AstarStarted: an AstarEvent case class with no fields.
 */
package altair.dnn.convert.memorymanager.schedule

case class AstarStopped() extends AstarEvent
