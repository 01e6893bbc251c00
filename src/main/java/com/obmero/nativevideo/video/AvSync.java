/*
 * Provides a shared clock that reads zero on its first call and then reports nanoseconds since
 * that base, minus all the time spent paused. pause records when a pause begins and adds its
 * length to the offset when it ends. Results that would be negative fall back to the previous
 * result.
 */
package com.obmero.nativevideo.video;

public class AvSync
{
    private Object mSync = new Object();
    private boolean mIsPaused = false;
    private long mBasePresentationTimeNs = -1;
    private long mOffsetNs = 0;
    private long mPauseTimeNs = -1;
    private long mPreviousPresentationTimeNs = 0;

    long getTimestampNs()
    {
        synchronized(mSync)
        {
            long currentPresentationTimeNs = mIsPaused ? mPreviousPresentationTimeNs : System.nanoTime();
            if (mBasePresentationTimeNs < 0)
            {
                mBasePresentationTimeNs = currentPresentationTimeNs;
                currentPresentationTimeNs = 0;
            }
            else //falls back to the previous timestamp if the result would be negative
            {
                // Example: with a base of 5 s, a pause from 8 s to 10 s sets the offset to 2 s, so
                // a call at 11 s returns 11 − (5 + 2) = 4 s. While paused, the input is frozen at
                // the previous result and then reduced by base and offset, and a negative outcome
                // returns that previous result again.
                currentPresentationTimeNs -= (mBasePresentationTimeNs + mOffsetNs);
                if (currentPresentationTimeNs < 0) {
                    currentPresentationTimeNs = mPreviousPresentationTimeNs;
                }
            }

            mPreviousPresentationTimeNs = currentPresentationTimeNs;
            return currentPresentationTimeNs;
        }
    }

    void pause(boolean isPaused)
    {
        synchronized(mSync)
        {
            if (mIsPaused && !isPaused) {
                // Only a change from paused to running adds to the offset, so repeated calls with
                // the same value have no effect.
                mOffsetNs += (System.nanoTime() - mPauseTimeNs);
            } else if (!mIsPaused && isPaused) {
                mPauseTimeNs = System.nanoTime();
            }

            mIsPaused = isPaused;
        }
    }
}
