/*
 * Watches volume-key presses for a hidden gesture that opens the activity registered for the
 * "droi.intent.action.CHANNELACTIVITY" action. The caller passes each key code to displaySomeInfo,
 * and the fields keep the gesture state between calls on one instance. The first volume-up starts
 * a background thread that adds 0.1 to mLimitTime every 100 ms until it reaches 10, then resets
 * the count, the timer and isFirstUp so a new window can begin. A volume-down counts only when it
 * directly follows a volume-up, and the fifth counted pair inside the window launches the
 * activity.
 */
package com.jalvetra.calculator.channelinfo;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class ChannelInfo {
    private boolean volume_down;
    private boolean volume_up;
    private float mLimitTime;
    private int volume_up_down_count;
    private boolean isFirstUp = true;

    public void displaySomeInfo(int KeyCode, KeyEvent event, Context mContext) {
        boolean stopCheck = false;
        Thread mThread = null;
        switch (KeyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:// 音量加
                volume_up = true;
                volume_down = false;

                // Only the first volume-up of a window starts the timer thread; later ups just set
                // the flag.
                if(isFirstUp){
                    isFirstUp = false;
                    // counts up to 10 seconds, then resets the key sequence
                    mThread = new Thread(){
                        @Override
                        public void run() {
                            try {
                                while(mLimitTime < 10f){
                                    mLimitTime += 0.1f;
                                    sleep(100);
                                }
                                mLimitTime = 0;
                                volume_up_down_count = 0;
                                isFirstUp = true;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            super.run();
                        }
                    };

                    mThread.start();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:// 音量减
                volume_down = true;
                // volume_up is cleared right after, so down, down counts at most once, while up,
                // down, up, down counts twice.
                if (volume_up && volume_down)
                    volume_up_down_count += 1;
                volume_up = false;
                // Fires on the fifth counted up-then-down pair, provided the timer has not yet run
                // to 10. The count and isFirstUp are reset before launching.
                if (volume_up_down_count == 5 && mLimitTime < 10) {
                    isFirstUp = true;
                    volume_up_down_count = 0;
                    if(stopCheck)
                    {
                        mThread.stop();
                    }

                    Intent intent = new Intent("droi.intent.action.CHANNELACTIVITY");
                    mContext.startActivity(intent);

                }
                break;
            default:
                break;
        }
    }
}
