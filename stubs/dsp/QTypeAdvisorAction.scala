/*
 * Stand-in for the outside DSP library (dsp): what the qtype advisor asks for on an Fln input,
 * written from the converter's callers.
 */
package dsp

sealed abstract class QTypeAdvisorAction

object QTypeAdvisorAction {
  case object AddIdentity extends QTypeAdvisorAction
}
