/*
 * Callbacks from StepTimer, delivered on its Handler's thread.
 */
package com.daldatec.zhaotoken;

public interface TimerListener {
    public void onSecond();
    public void onStep();
}
