/*
 * Abstraction that produces a value of type T for a given integer index.
 */
package altair.dnn.convert.memorymanager.schedule

trait Generator[T] {
  def gen(index: Int): T
}
