/*
 * Stand-in for the outside DNN model library (altair.dnn.common.model.net.dspInfo): the DSP qtype
 * advice for one Fln, written from the converter's callers.
 */
package altair.dnn.common.model.net.dspInfo

import dsp.QTypeAdvisorAction
import uni_extensions.common.Xtype

/** The wanted qtype (and an optional action) per input, the wanted qtype per output, and error texts. */
case class DspQInfo(inputQInfos: List[(Xtype, Option[QTypeAdvisorAction])], outputQInfos: List[Xtype],
                    errorMsgs: Option[List[String]])
