/*
 * On each timeout, ends the watched process through ProcessKiller's full escalation, stops once
 * the process is gone, and counts kill attempts in killCounter.
 */
package org.brarilio.commons.process;

import org.brarilio.commons.misc.WatchDog;

public class ProcessWatchDog extends WatchDog {

    protected Process process;

    protected int killCounter;

    public ProcessWatchDog(Process process, long timeout) {
        super(timeout,false);
        this.process=process;
    }

    @Override
    protected void handleTimeout() {
        // A process that has already exited needs no kill and is not counted.
        if(!process.isAlive()) {
            stop();
            return;
        }

        killCounter++;

        ProcessKiller killer  = new ProcessKiller( process);
        killer.setLogger(logger);
        if( killer.killSequence() ) {
            stop();
        }
        else {
            // try again after some time
            setPeriodic( 5000L );
        }
    }

}
