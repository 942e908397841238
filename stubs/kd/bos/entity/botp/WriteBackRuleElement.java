/* Stand-in for the platform's write-back rule element: the callers only pass it (as null) to CRBizRuleContext. */
package kd.bos.entity.botp;

public class WriteBackRuleElement {
}
