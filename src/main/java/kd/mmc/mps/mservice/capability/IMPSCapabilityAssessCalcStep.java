/*
 * Marker type for capacity assessment steps; it adds nothing to ICalcStep.
 */
package kd.mmc.mps.mservice.capability;

import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public interface IMPSCapabilityAssessCalcStep extends ICalcStep {
}
