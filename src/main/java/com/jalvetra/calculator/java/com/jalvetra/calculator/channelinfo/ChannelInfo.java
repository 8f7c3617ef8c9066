/*
 * Watches volume-key presses for a hidden gesture that starts the activity behind the
 * "droi.intent.action.CHANNELACTIVITY" action. The first volume-up starts a background timer
 * thread that lasts about ten seconds. Each volume-down that directly follows a volume-up counts
 * as one pair. On the fifth pair within that window the intent is launched. When the timer ends,
 * it resets the count and the timer flag, and the key handler and the thread share these fields.
 */
package com.jalvetra.calculator.java.com.jalvetra.calculator.channelinfo;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class ChannelInfo {
	
	private boolean volume_up;// 按下了加音量键标识
    private boolean volume_down;// 按下了减音量键标识
    private int volume_up_down_count;// 按加减音量键的次数
    /**
     * Only when this is true does a volume-up start a timer thread, so a new window opens only
     * after the previous one resets or the gesture completes.
     */
    private boolean isFirstUp = true;
    private float mLimitTime;// 超出连续按后的加减键次数,次数必须在有限的时间内完成
	
	public void displaySomeInfo(int keyCode,KeyEvent event,Context mContext){
		boolean stopFlag = false;
		Thread mThread = null;
		switch (keyCode){
		case KeyEvent.KEYCODE_VOLUME_UP://增加音量键

            volume_up = true; 
            volume_down = false;
            if(isFirstUp){
                isFirstUp = false;
                mThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // mLimitTime grows by 0.1 every 100 ms, so it reaches 10 after about
                            // 100 steps, roughly ten seconds.
                            while (mLimitTime < 10) {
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
		case KeyEvent.KEYCODE_VOLUME_DOWN://减少音量键
            volume_down = true;
            // A pair counts only if the last key was volume-up. For example, up, down, down counts
            // 1 because the second down sees volume_up already false.
            if(volume_up && volume_down){
                volume_up_down_count++;
            }
            volume_up = false;
            
            // Reaching five pairs resets the count and isFirstUp before launching, so the next
            // volume-up opens a fresh window.
            if (volume_up_down_count == 5 && mLimitTime < 10) {
                isFirstUp = true;
                volume_up_down_count = 0;
                if (stopFlag) {
                    mThread.stop();
                }
                Intent  mIntent = new Intent("droi.intent.action.CHANNELACTIVITY");
                mContext.startActivity(mIntent);
            }
            break;
		}
	}
}
