/*
 * Stand-in for the outside memory model library (package memory): one network's memory model as a
 * multi-network run hands it to the combined report, written from the converter's callers
 * (memory_report/MemoryReportMulti.scala, main/DnnConvert.scala).
 */
package memory

/** A network's name and id. */
case class NetInfo(name: String, networkId: String)

/** memory: the network's dynamic (runtime) memory; coefficientsSize: its static (model) memory. */
case class AllocInfo(memory: Int, coefficientsSize: Int)

/** A const tensor of the network, by its shape. */
case class Entry(shape: Seq[Int])

case class MemoryModel(netInfo: NetInfo, allocInfo: AllocInfo, constEntries: java.util.List[Entry])
