/*
 * Drives clock-based UI updates by running a java.util.Timer task once a second and relaying its
 * ticks to TimerListener objects. The task runs on the timer thread, so it only posts messages;
 * the Handler built in the constructor delivers them on the thread that created this object, where
 * notifyListeners calls the listeners. Message 1000 becomes onSecond on every tick, and message
 * 1001 becomes onStep whenever the current second enters a new multiple of period.
 */
package com.daldatec.zhaotoken;

import android.os.Handler;
import android.os.Message;

import com.daldatec.zhaotoken.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StepTimer extends Timer {


    enum TickType {
        TIMER_MIAO,
        TIMER_STEP,
    }

    private List<TimerListener> listeners = new ArrayList<TimerListener>();

    /**
     * Step length in seconds; the task reads it on every tick, so setPeriod and start change it
     * while the timer is running.
     */
    int period = 15;
    /**
     * Epoch second of the last step tick; starting at 0 makes the first tick always report a step.
     */
    long lastStep = 0;

    Handler handler = null;
    boolean started = false;

    StepTimer() {
        // The no-argument Handler binds to the constructing thread's Looper, so this object must
        // be built on a thread that has one, such as the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                //接收runable 消息
                switch (msg.what) {
                    case 1000:
                        notifyListeners(TickType.TIMER_MIAO);
                        break;
                    case 1001:
                        notifyListeners(TickType.TIMER_STEP);
                        break;
                }
            }
        };
    }

    private void notifyListeners(TickType t) {
        for (int i = 0; i < this.listeners.size(); i++) {
            if (t == TickType.TIMER_STEP) {
                listeners.get(i).onStep();
            } else if (t == TickType.TIMER_MIAO) {
                listeners.get(i).onSecond();
            }
        }
    }

    private void postTick(int what) {
        Message m = new Message();
        m.what = what;
        handler.sendMessage(m);
    }

    public void addListener(TimerListener listener) {
        // Duplicate listeners are ignored, so each one is called once per tick.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void setPeriod(int stepSeconds) {
        this.period = stepSeconds;
    }

    public void start(int stepSeconds) {
        this.period = stepSeconds;
        // Scheduling happens only once; later calls only update period.
        if (started) {
            return;
        }
        super.schedule(new TimerTask() {
            @Override
            public void run() {
                long sec = CommonUtil.getCurrentTime() / 1000;
                // Compares step indices rather than raw seconds. With period 15 and lastStep 30
                // (index 2), second 44 gives index 2 and no step, while second 45 gives index 3
                // and posts a step.
                if (sec / period > lastStep / period) {
                    postTick(1001);
                    lastStep = sec;
                }
                // The per-second tick is posted after the step tick, so listeners see onStep
                // before onSecond in the same second.
                postTick(1000);
            }
        }, 0, 1000);
        started = true;
    }

}
