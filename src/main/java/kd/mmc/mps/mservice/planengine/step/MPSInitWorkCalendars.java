/*
 * Step that initializes work calendars and stores the returned count.
 */
package kd.mmc.mps.mservice.planengine.step;

public class MPSInitWorkCalendars extends AbstractMPSStep {
    @Override
    protected void innerExecute() {
        dataAmount = ctx.initWorkCalendars();
    }
}
