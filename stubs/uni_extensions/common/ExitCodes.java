/*
 * Stand-in for the outside uni_extensions library (uni_extensions.common.ExitCodes): the exit codes
 * of failed conversion steps, written from the project's callers (main/DnnConvert.scala,
 * main/ScalaConversionComponents.scala, mem/allocation/ConvAllocatorWrapper.scala).
 */
package uni_extensions.common;

public enum ExitCodes {
  ConversionError,
  InsufficientMemory,
  InsufficientMemoryAllocation,
  LoadError,
  AllocatorError
}
