/*
 * Tracks a millisecond deadline: reStart records the current time, and isTimeOut is true once more
 * than timeOut has passed since then.
 */
package com.solvovex.lesb.jmsg.common;

public class TimeOutHandler {
    private long timeOut;//单位毫秒
    private long startTime;

    public TimeOutHandler(long timeOut) {
        this.timeOut = timeOut;
    }

    public void reStart() {
        startTime = System.currentTimeMillis();
    }

    public boolean isTimeOut() {
        return (System.currentTimeMillis() - this.startTime > this.timeOut);
    }
}
