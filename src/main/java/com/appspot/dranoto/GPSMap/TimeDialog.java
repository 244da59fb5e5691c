/*
 * Lets the user pick hours, minutes and seconds with six plus and minus buttons, starting from the
 * values passed in, and reports them through OnDialogConfirm only when OK is pressed. A tap
 * changes a value once through onClick. Holding a button down by touch, or with DPAD center or
 * Enter, starts a single-thread scheduled executor whose UpdateCounterTask posts a message every
 * 200 ms; mHandler turns each message into the same change on the thread that built the dialog
 * until the release stops the executor. iHours, iMinutes and iSeconds hold the state, and each
 * change rewrites the matching text view.
 */
package com.appspot.dranoto.GPSMap;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TimeDialog extends Dialog implements android.view.View.OnClickListener,
    android.view.View.OnTouchListener, android.view.View.OnKeyListener {
    /**
     * Receives the final values on OK; Cancel dismisses without calling it.
     */
    public interface OnDialogConfirm {
        public abstract void OnConfirm(final int hrs, final int min, final int sec);
    }

    /**
     * Runs on the executor's background thread, so it touches no views and only posts the message
     * code for its button, matched by identity; a view that is none of the six posts nothing.
     */
    private class UpdateCounterTask implements Runnable {

        public void run() {
            if(v == plusHours) {
                mHandler.sendEmptyMessage(HR_INC);
            }
            if(v == minusHours) {
                mHandler.sendEmptyMessage(HR_DEC);
            }

            if(v == plusMinutes) {
                mHandler.sendEmptyMessage(MIN_INC);
            }
            if(v == minusMinutes) {
                mHandler.sendEmptyMessage(MIN_DEC);
            }

            if(v == plusSeconds) {
                mHandler.sendEmptyMessage(SEC_INC);
            }
            if(v == minusSeconds) {
                mHandler.sendEmptyMessage(SEC_DEC);
            }
        }

        public UpdateCounterTask(View view) {
            v = view;
        }

        private View v;
    }

    /**
     * Message codes for mHandler; they only need to be distinct.
     */
    private static final int HR_DEC = 5;
    private static final int HR_INC = 4;
    private static final int MIN_DEC = 3;
    private static final int MIN_INC = 2;
    private static final int SEC_DEC = 1;
    private static final int SEC_INC = 0;

    public TimeDialog(Context context, OnDialogConfirm mTimeConfirm, int theHour, int theMinute, int theSecond) {
        super(context);
        // These zeros are overwritten once the text views are filled below.
        iHours = 0;
        iMinutes = 0;
        iSeconds = 0;
        // applies the repeated changes posted by UpdateCounterTask on the UI thread
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case SEC_INC:
                        incSec();
                        break;
                    case SEC_DEC:
                        decSec();
                        break;
                    case MIN_INC:
                        incMin();
                        break;
                    case MIN_DEC:
                        decMin();
                        break;
                    case HR_INC:
                        incHour();
                        break;
                    case HR_DEC:
                        decHour();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }

        };
        mContext = context;
        // The feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_time);
        plusHours = (Button)findViewById(R.id.plus_hr);
        plusHours.setOnClickListener(this);
        plusHours.setOnClickListener(this);
        plusHours.setOnKeyListener(this);
        plusHours.setOnTouchListener(this);
        plusMinutes = (Button)findViewById(R.id.plus_min);
        plusMinutes.setOnClickListener(this);
        plusMinutes.setOnKeyListener(this);
        plusMinutes.setOnTouchListener(this);
        plusSeconds = (Button)findViewById(R.id.plus_sec);
        plusSeconds.setOnClickListener(this);
        plusSeconds.setOnKeyListener(this);
        plusSeconds.setOnTouchListener(this);
        minusHours = (Button)findViewById(R.id.minus_hr);
        minusHours.setOnClickListener(this);
        minusHours.setOnClickListener(this);
        minusHours.setOnKeyListener(this);
        minusHours.setOnTouchListener(this);
        minusMinutes = (Button)findViewById(R.id.minus_min);
        minusMinutes.setOnClickListener(this);
        minusMinutes.setOnKeyListener(this);
        minusMinutes.setOnTouchListener(this);
        minusSeconds = (Button)findViewById(R.id.minus_sec);
        minusSeconds.setOnClickListener(this);
        minusSeconds.setOnKeyListener(this);
        minusSeconds.setOnTouchListener(this);
        confirmSet = (Button)findViewById(R.id.ok);
        confirmSet.setOnClickListener(this);
        cancelSet = (Button)findViewById(R.id.cancel);
        cancelSet.setOnClickListener(this);
        hours = (TextView)findViewById(R.id.hours);
        hours.setText(twoDigits(theHour));
        minutes = (TextView)findViewById(R.id.minutes);
        minutes.setText(twoDigits(theMinute));
        seconds = (TextView)findViewById(R.id.seconds);
        seconds.setText(twoDigits(theSecond));
        mImage = (ImageView)findViewById(R.id.icon);
        mIcon = mContext.getResources().getDrawable(R.drawable.app_icon);
        mImage.setImageDrawable(mIcon);
        onConfirm = mTimeConfirm;
        // The counters are parsed back from the padded text, so a passed 7 shown as "07" becomes 7
        // again.
        iHours = Integer.valueOf(hours.getText().toString()).intValue();
        iMinutes = Integer.valueOf(minutes.getText().toString()).intValue();
        iSeconds = Integer.valueOf(seconds.getText().toString()).intValue();
    }

    /**
     * Pads values below 10 with one zero: 7 gives "07", 42 stays "42", 123 stays "123".
     */
    private String twoDigits(int digit) {
        String twoDigits;
        if (digit < 10)
            twoDigits = "0" + String.valueOf(digit);
        else
            twoDigits = String.valueOf(digit);
        return twoDigits;
    }

    /**
     * Only one executor may run; a second press while one is active is logged and ignored, so the
     * running task keeps its own button. The first tick comes 200 ms after the press, so a shorter
     * tap changes the value only through onClick.
     */
    private void startUpdating(View v) {
        if (mUpdater != null) {
            Log.e(getClass().getSimpleName(), "Another executor is still active");
            return;
        } else {
            mUpdater = Executors.newSingleThreadScheduledExecutor();
            mUpdater.scheduleAtFixedRate(new UpdateCounterTask(v), 200L, 200L, TimeUnit.MILLISECONDS);
            return;
        }
    }

    private void stopUpdating() {
        // Called on every up or cancel event; mUpdater is null then if startUpdating never ran or
        // another release already stopped it, and there is nothing to stop.
        if (mUpdater == null) return;
        // shutdownNow cancels the repeating task, and clearing the field lets the next press start
        // a new executor.
        mUpdater.shutdownNow();
        mUpdater = null;
    }

    public void onClick(View v) {
        onView(v);
    }

    private void incSec() {
        iSeconds++;
        // Seconds wrap upward: 59 becomes 60 and is reset to 0.
        if(iSeconds == 60) iSeconds = 0;
        seconds.setText(twoDigits(iSeconds));
    }

    private void decSec() {
        iSeconds--;
        // Seconds wrap downward: 0 becomes -1 and is reset to 59.
        if(iSeconds == -1) iSeconds = 59;
        seconds.setText(twoDigits(iSeconds));
    }

    private void incMin() {
        iMinutes++;
        // Minutes wrap the same way as seconds, 59 to 0.
        if(iMinutes == 60) iMinutes = 0;
        minutes.setText(twoDigits(iMinutes));
    }

    private void decMin() {
        iMinutes--;
        if(iMinutes == -1) iMinutes = 59;
        minutes.setText(twoDigits(iMinutes));
    }

    private void incHour() {
        // Hours have no upper limit; from 99 the text grows to three digits.
        iHours++;
        hours.setText(twoDigits(iHours));
    }

    private void decHour() {
        iHours--;
        // Hours stop at 0 instead of wrapping.
        if(iHours == -1) iHours = 0;
        hours.setText(twoDigits(iHours));
    }

    /**
     * Cancel closes without a callback, OK reports the current counters and then closes, and any
     * other button applies one change, since at most one of the six tests matches.
     */
    private void onView(View v) {
        if(v == cancelSet)
            dismiss();
        else
        if(v == confirmSet) {
            onConfirm.OnConfirm(iHours, iMinutes, iSeconds);
            dismiss();
        } else {
            if(v == plusHours)
                incHour();
            if(v == minusHours)
                decHour();
            if(v == plusMinutes)
                incMin();
            if(v == minusMinutes)
                decMin();
            if(v == plusSeconds)
                incSec();
            if(v == minusSeconds)
                decSec();
        }
    }

    public boolean onTouch(View view, MotionEvent event) {
        // Down starts repeating, up or cancel stops it, and moves and other actions change
        // nothing.
        boolean cancel = event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL;
        boolean start = event.getAction() == MotionEvent.ACTION_DOWN;
        if(cancel)
            stopUpdating();
        else
        if(start)
            startUpdating(view);
        // Returning false leaves the event to the button, so it still shows as pressed and still
        // delivers its click on release; a hold of about 500 ms thus gives two repeated changes
        // plus one from onClick.
        return false;
    }

    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Keys other than DPAD_CENTER and ENTER change nothing.
        boolean select = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
        boolean cancel = event.getAction() == KeyEvent.ACTION_UP;
        boolean start = event.getAction() == KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_MULTIPLE;
        // A held key sends repeated down events; each calls startUpdating, which returns at once
        // because the executor is already running.
        if(select && cancel)
            stopUpdating();
        else
        if(select && start)
            startUpdating(view);
        return false;
    }

    private Button cancelSet;
    private Button confirmSet;
    private Context mContext;
    private Drawable mIcon;
    private ImageView mImage;
    /**
     * Non-null only while a hold is repeating; set by startUpdating and cleared by stopUpdating.
     */
    private ScheduledExecutorService mUpdater;
    private Button minusHours;
    private Button minusMinutes;
    private Button minusSeconds;
    private OnDialogConfirm onConfirm;
    private Button plusHours;
    private Button plusMinutes;
    private Button plusSeconds;
    private TextView hours;
    private TextView minutes;
    private TextView seconds;
    /**
     * Current values; the text views only mirror them.
     */
    private int iHours;
    private int iMinutes;
    private int iSeconds;
    /**
     * Created in the constructor and bound to the looper of the thread that builds the dialog, so
     * the posted changes run there.
     */
    private Handler mHandler;

}
