/*
 * Holds one network's identifier, name and memory figures as plain strings, unparsed and
 * unchecked.
 */
package altair.dnn.convert.memory_report

case class MemoryReportNetwork(id:String,
                              netName: String,
                              dynMem: String,
                              staticMem: String,
                              inputPersistenceCost: String)
