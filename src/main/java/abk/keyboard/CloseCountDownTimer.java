package abk.keyboard;

import android.os.CountDownTimer;

import org.greenrobot.eventbus.EventBus;

/**
 * CountDownTimer that posts the close dot action (DOWN and UP) when it finishes.
 */
class CloseCountDownTimer extends CountDownTimer {
    // Constructor for creating a CountDownTimer
    public CloseCountDownTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onFinish() {
        // DOWN is posted before UP, the same order the touch view uses for every dot action.
        EventBus.getDefault().post(new DotEvent(1004, OnDotListener.ACTION_TYPE.DOWN));
        EventBus.getDefault().post(new DotEvent(1004, OnDotListener.ACTION_TYPE.UP));
    }

    /**
     * Only completion matters; ticks do nothing.
     */
    @Override
    public void onTick(long l) {/* Default Empty Implementation */}
}
