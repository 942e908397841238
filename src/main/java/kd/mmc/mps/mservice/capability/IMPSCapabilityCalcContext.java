/*
 * Empty marker interface for a capacity calculation context; declares no members.
 */
package kd.mmc.mps.mservice.capability;

public interface IMPSCapabilityCalcContext {

}
