/*
 * Stand-in for the outside pipeline host library (package conversion.fe): the step descriptors
 * the project names, written from main/ScalaConversionComponents.scala.
 */
package conversion.fe

import conversion.{ComponentDescription, Format, Phase}

object FeComponent {
  val UniModelFile__NetWithAllocations: ComponentDescription =
    new ComponentDescription(Phase("Allocator"), Format.UniModelFile, Format.NetWithAllocations)

  val UniModelFile__NetWithScheduling: ComponentDescription =
    new ComponentDescription(Phase("Scheduler"), Format.UniModelFile, Format.NetWithScheduling)
}
