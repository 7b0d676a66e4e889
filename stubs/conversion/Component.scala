/*
 * Stand-in for the outside pipeline host library (package conversion): the pipeline step, its
 * descriptor and the step results, written from the project's callers (main/DnnConvert.scala,
 * main/ScalaConversionComponents.scala, finder/SecludedSubGraph.scala).
 */
package conversion

/** What a step takes in and hands on. UniModelFile is the source of the FeComponent loaders. */
sealed abstract class Format

object Format {
  case object UniModelFile extends Format
  case object LayerNet extends Format
  case object FlnNet extends Format
  case object NetWithScheduling extends Format
  case object NetWithAllocations extends Format
}

/** The pipeline phase a step belongs to; its label names the phase in a FailedResult. */
case class Phase(label: String)

class ComponentDescription(phase: Phase, sourceFormat: Format, targetFormat: Format) {
  def getPhase: Phase = phase
  def getSourceFormat: Format = sourceFormat
  def getTargetFormat: Format = targetFormat
}

/**
 * One pipeline step: a runner calls execute with the previous step's result. The description is
 * kept private, since subclasses declare their own members named desc, config and cfg.
 */
abstract class Component(description: ComponentDescription) {
  def execute(previousStep: SuccessfulResult): Result
  def sourceFormat(): Format
  def targetFormat(): Format
}

abstract class Result

/** Carries a step's output unchanged to the next step. */
class SuccessfulResult(value: Any) extends Result {
  def getValue: Any = value
}

/** Marks a failed step: the phase or step name, its exit code, the message and the cause (may be null). */
class FailedResult(val phase: String,
                   val exitCode: uni_extensions.common.ExitCodes,
                   val message: String,
                   cause: Throwable) extends Result

case class ValidationResult(ok: Boolean, message: String)
