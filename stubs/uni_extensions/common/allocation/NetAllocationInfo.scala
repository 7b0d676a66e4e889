/*
 * Stand-in for the outside uni_extensions library (uni_extensions.common.allocation): the memory
 * bounds of an allocated net, written from the converter's callers (main/DnnConvert.scala,
 * memory_report/).
 */
package uni_extensions.common.allocation

/**
 * memory: the dynamic memory the allocation needs; lowerCutBound: the heaviest cut; lowerFlnBound:
 * the largest single-operator need.
 */
trait NetAllocationInfo {
  def memory: Int
  def lowerFlnBound: Int
  def lowerCutBound: Int
  def runtimeStartAddress: Int
  def coefficientsStartAddress: Int
  def coefficientsSize: Int
}
