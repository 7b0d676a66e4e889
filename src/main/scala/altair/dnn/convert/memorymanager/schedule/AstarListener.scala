/*
 * Callback interface that receives each AstarEvent through handleAstarEvent and returns nothing.
 */
package altair.dnn.convert.memorymanager.schedule

trait AstarListener {
  def handleAstarEvent(event: AstarEvent): Unit
}
