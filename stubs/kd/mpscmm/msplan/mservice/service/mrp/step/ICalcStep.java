/*
 * Stand-in for the planning framework's calculation step: the runtime creates the step class named
 * in the plan's step configuration and calls doWork with the run's environment and the index of
 * the step's row in the run log's step log.
 */
package kd.mpscmm.msplan.mservice.service.mrp.step;

import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public interface ICalcStep {

    String doWork(ExecutionEnv env, int stepIdx);
}
