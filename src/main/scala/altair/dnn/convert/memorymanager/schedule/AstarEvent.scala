/*
 * Marker supertype for the events that AstarListener implementations receive.
 */
package altair.dnn.convert.memorymanager.schedule

trait AstarEvent
