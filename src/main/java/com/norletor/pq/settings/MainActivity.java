/*
 * Shows a full-screen dialog of sliders that edit the controls exposed by a SmartPqManager, laid
 * over a paging preview of sample images. onStart opens the manager, and onSmartPqServiceOpened
 * then builds one ControlSlider for each control that has layout resources and a non-hidden
 * database entry, registers for change callbacks and starts a repeating auto-sanitize check. When
 * the user drags a slider, the value is written to the manager; the manager's change callbacks
 * then update labels, styles, the reset button and the cancel/save buttons. Each slider keeps a
 * baseline value: cancel, discard, onStop and a failed sanity check write it back, while save
 * persists and resyncAll makes the current values the new baseline. A tap outside the controls
 * hides or shows them, and hidden controls reappear on their own after a timeout.
 */
package com.norletor.pq.settings;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.norletor.commonframework.SMARTPersistenceStorage;
import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.kappiq.analytics.MixPanelFormatter;
import com.norletor.kappiq.shareusagedata.BoardConfiguration;
import com.norletor.pq.PqControl;
import com.norletor.pq.PqControlInfo;
import com.norletor.pq.PqDatabase;
import com.norletor.pq.PqPresetInfo;
import com.norletor.pq.SmartPqManager;

import java.util.HashMap;
import java.util.Locale;

/**
 * The activity is passed to the SmartPqManager constructor in onStart. It is added as a
 * value-change and reset listener only after the service opens, and both of those listeners are
 * removed again in onStop.
 */
public class MainActivity
        extends AppCompatActivity
        implements SmartPqManager.OnControlValueChangeListener,
        SmartPqManager.OnSettingsResetListener,
        SmartPqManager.OnStatusChangeListener {
    /**
     * Added to every raw X coordinate in dispatchTouchEvent, for both the down point and the up
     * point. It therefore cancels out of the tap-distance test and only shifts the hit test
     * against the controls' rectangle.
     */
    static final float HORIZ_OFFSET_CCB = -60.0f;
    /**
     * Minimum time between one hide and the next in toggleVisibility. resetSettingsToDefault also
     * uses it as the delay before resyncAll.
     */
    static final long FASTEST_TOGGLE_MILLIS = 800;
    static final long REDISPLAY_TIMEOUT_MILLIS = 45000;
    /**
     * Polling period of mAutoSanitizeRunnable. Together with the 45 s timeout, a non-sane state is
     * reverted between 45 and 46 seconds after the last value change.
     */
    static final long AUTO_SANITIZE_DELAY_MILLIS = 1000;
    static final long AUTO_SANITIZE_TIMEOUT_MILLIS = 45000;
    /**
     * Starting value of the keep/discard countdown; when it reaches zero, the discard button is
     * clicked.
     */
    static final int PERSIST_PROMPT_TIMEOUT_SECONDS = 15;
    static final String TAG = "SmartPqSettings";

    /**
     * Shows AUTO whenever ABC currently reads 1 in the manager, whatever value is passed in;
     * otherwise the base formatter is used. It reads mPqManager at call time, so it only works
     * while the manager is open.
     */
    final ControlValueFormatter BRIGHTNESS_FORMATTER = new ControlValueFormatter() {
        @Override
        public String formatValue(int value) {
            if (mPqManager.getControlValue(PqControl.ABC) == 1) {
                return "AUTO";
            } else {
                return super.formatValue(value);
            }
        }
    };
    /**
     * Turns a preset id into a label by the CCT range bucket of that preset: 2 coolest, 1 cool, 0
     * neutral, -1 warm, -2 warmest. For example, a preset whose CCT falls in bucket -1 shows the
     * warm string.
     */
    final ControlValueFormatter PRESET_FORMATTER = new ControlValueFormatter() {
        @Override
        public String formatValue(int value) {
            int res;
            final PqDatabase db = mPqManager.getDatabase();
            final PqPresetInfo preset = db.getPreset(value);
            if (preset != null) {
                switch (PqPresetInfo.getCctRange(preset.getCct())) {
                    case 2:
                        res = R.string.coolest;
                        break;
                    case 1:
                        res = R.string.cool;
                        break;
                    // default is grouped with case 0, so any bucket outside -2..2 reads as
                    // neutral.
                    default:
                    case 0:
                        res = R.string.neutral;
                        break;
                    case -1:
                        res = R.string.warm;
                        break;
                    case -2:
                        res = R.string.warmest;
                        break;
                }
            } else {
                // An id with no preset in the database also shows as neutral.
                res = R.string.neutral;
            }
            return MainActivity.this.getResources().getString(res);
        }
    };
    /**
     * Gives the row, bar and value view ids, the advanced flag and the formatter for each control.
     * It returns null for any other control, and onSmartPqServiceOpened then creates no slider for
     * it. ABC has no views, but it still gets a slider, so restoreAll and isInInitialCondition
     * cover it.
     */
    ControlResources getControlResources(PqControl control) {
        switch(control) {
            case PRESET: return new ControlResources(
                    ControlResources.NONE, // No special row for Preset.
                    R.id.preset_bar,
                    R.id.preset_value,
                    false, // Not advanced.
                    PRESET_FORMATTER);
            case BRIGHTNESS: return new ControlResources(
                    R.id.brightness_row,
                    R.id.brightness_bar,
                    R.id.brightness_value,
                    false, // Not advanced.
                    BRIGHTNESS_FORMATTER);
            case ABC: return new ControlResources(
                    ControlResources.NONE, // No visual representation - hidden only.
                    ControlResources.NONE,
                    ControlResources.NONE,
                    true, // Advanced.
                    ControlValueFormatter.ON_OFF_FORMATTER);
            case CONTRAST: return new ControlResources(
                    R.id.contrast_row,
                    R.id.contrast_bar,
                    R.id.contrast_value,
                    true, // Advanced.
                    ControlValueFormatter.INTEGER_FORMATTER);
            case LIGHTNESS: return new ControlResources(
                    R.id.lightness_row,
                    R.id.lightness_bar,
                    R.id.lightness_value,
                    true, // Advanced.
                    ControlValueFormatter.INTEGER_FORMATTER);
            case SATURATION: return new ControlResources(
                    R.id.saturation_row,
                    R.id.saturation_bar,
                    R.id.saturation_value,
                    true, // Advanced.
                    ControlValueFormatter.INTEGER_FORMATTER);
            case RED: return new ControlResources (
                    R.id.red_row,
                    R.id.red_bar,
                    R.id.red_value,
                    true, // Advanced.
                    ControlValueFormatter.INTEGER_FORMATTER);
            case GREEN: return new ControlResources (
                    R.id.green_row,
                    R.id.green_bar,
                    R.id.green_value,
                    true, // Advanced.
                    ControlValueFormatter.INTEGER_FORMATTER);
            case BLUE: return new ControlResources (
                    R.id.blue_row,
                    R.id.blue_bar,
                    R.id.blue_value,
                    true, // Advanced.
                    ControlValueFormatter.INTEGER_FORMATTER);
            default: return null;
        }
    }
    /**
     * Binds one control to its optional row, bar and value views. Bar progress is offset so that
     * progress 0 is the control's minimum. For example, a control with min -50 and max 50 gets a
     * bar max of 100, and a value of 10 is shown as progress 60.
     */
    class ControlSlider
            implements SeekBar.OnSeekBarChangeListener {
        final PqControlInfo mControl;
        /**
         * Baseline used by restore and isInInitialCondition. Integer.MIN_VALUE marks a slider
         * without a control, and restore skips it.
         */
        int mInitialValue;
        final ControlResources mRes;
        final TableRow mRow;
        SeekBar mBar;
        TextView mValue;
        ControlSlider(PqControlInfo control, ControlResources res) {
            mControl = control;
            mInitialValue = mControl != null ? mControl.getCurrentOrDefaultValue() : Integer.MIN_VALUE;
            mRes = res;
            // A missing control hides its row. Otherwise an advanced row starts hidden until
            // updateAdvancedLayout shows it.
            if (res.hasRow()) {
                mRow = findViewById(res.row);
                if (mControl == null) {
                    mRow.setVisibility(View.GONE);
                } else {
                    mRow.setVisibility(res.advanced ? View.GONE : View.VISIBLE);
                }
            } else {
                mRow = null;
            }
            if (res.hasBar()) {
                mBar = findViewById(res.bar);
                if (mControl != null) {
                    mBar.setMin(0);
                    mBar.setMax(mControl.getMax() - mControl.getMin());
                    mBar.setProgress(mControl.getCurrentOrDefaultValue() - mControl.getMin());
                    mBar.setKeyProgressIncrement(1);
                    mBar.setOnSeekBarChangeListener(this);
                    // The bar's own visibility is set only when there is no enclosing row; when
                    // there is a row, the row's visibility governs the bar.
                    if (mRow == null) {
                        mBar.setVisibility(res.advanced ? View.GONE : View.VISIBLE);
                    }
                } else {
                    if (mRow == null) {
                        mBar.setVisibility(View.GONE);
                    }
                }
            } else {
                mBar = null;
            }
            if (res.hasValue()) {
                mValue = findViewById(res.value);
                if (mControl != null) {
                    mValue.setText(res.formatter.formatValue(mControl.getCurrentOrDefaultValue()));
                    // This needs mValue to be assigned already, because the style is applied to
                    // that view.
                    updateIsModifiedStyles();
                    if (mRow == null) {
                        mValue.setVisibility(res.advanced ? View.GONE : View.VISIBLE);
                    }
                } else {
                    if (mRow == null) {
                        mValue.setVisibility(View.GONE);
                    }
                }
                // Inside a row, tapping the value text steps the value up by one, and tapping the
                // row's title steps it down by one, clamped to the bar range. These handlers call
                // onProgressChanged with fromUser true, so the manager receives the value. The bar
                // itself is not moved here; it moves only through setValue.
                if (mRow != null) {
                    mValue.setClickable(true);
                    mValue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mBar != null) {
                                // At the top of the range the clamp keeps the same progress. For
                                // example, at progress 100 of max 100 the value stays 100, but it
                                // is still sent to the manager again.
                                onProgressChanged(mBar, Math.min(mBar.getMax(), mBar.getProgress()+1), true);
                            }
                        }
                    });
                    // The break means only the first TextView other than mValue gets the step-down
                    // handler.
                    for (int i=0; i<mRow.getChildCount(); ++i) {
                        final View child = mRow.getChildAt(i);
                        if (child instanceof TextView && child != mValue) {
                            final TextView title = (TextView) child;
                            title.setClickable(true);
                            title.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mBar != null) {
                                        onProgressChanged(mBar, Math.max(mBar.getMin(), mBar.getProgress()-1), true);
                                    }
                                }
                            });
                            break;
                        }
                    }
                }
            } else {
                mBar = null;
            }
        }
        /**
         * Priority is not-sane first, then modified, then plain. isSane also copies the manager's
         * current value into mControl as a side effect.
         */
        void updateIsModifiedStyles() {
            if (mControl != null && mValue != null) {
                mValue.setTextAppearance(
                        !isSane(mControl) ?
                                R.style.TextAppearance_Custom_ValueText_Insane :
                                isModified(mControl) ? R.style.TextAppearance_Custom_ValueText_Modified :
                                        R.style.TextAppearance_Custom_ValueText);
            }
        }
        /**
         * Called by resyncAll so that the current manager-side value becomes what restore writes
         * back and what isInInitialCondition compares against.
         */
        void resyncInitialValue() {
            mInitialValue = mControl != null ? mControl.getCurrentOrDefaultValue() : Integer.MIN_VALUE;
        }
        /**
         * The bar is not moved while the user is dragging, so incoming values do not fight the
         * thumb. The label is always updated.
         */
        void setValue(Resources res, int value) {
            if (mBar != null && mControl != null && !mIsTracking) {
                mBar.setProgress(value - mControl.getMin(), true);
            }
            if (mValue != null) {
                mValue.setText(mRes.formatter.formatValue(value));
                updateIsModifiedStyles();
            }
        }
        void focus() {
            if (mBar != null) {
                mBar.requestFocus();
            }
        }
        /**
         * Removing the listener stops later progress callbacks from reaching onProgressChanged,
         * which writes through mPqManager; onStop sets that field to null right after.
         */
        void detach() {
            if (mBar != null) {
                mBar.setOnSeekBarChangeListener(null);
            }
        }
        /**
         * Writes the baseline back through the manager. The label and bar then follow through
         * onControlValueChange.
         */
        void restore() {
            if (mControl != null && mInitialValue != Integer.MIN_VALUE) {
                mPqManager.setControlValue(mControl.getControl(), mInitialValue);
            }
        }
        /**
         * The slider is visible when advanced controls are shown or when it is not advanced. It
         * returns true only when it had views and made them visible; updateAdvancedLayout counts
         * these results to size the container. For example, with advanced off, Preset and
         * Brightness each return true, while ABC returns false because it has no views.
         */
        boolean setShowAdvanced(boolean showAdvanced) {
            boolean visible = false;
            if (showAdvanced || !mRes.advanced) {
                visible = true;
            }
            boolean handled = false;
            if (mRow != null) {
                handled = true;
                mRow.setVisibility(visible ? View.VISIBLE : View.GONE);
            } else {
                if (mBar != null) {
                    handled = true;
                    mBar.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                if (mValue != null) {
                    handled = true;
                    mValue.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
            return handled && visible; // True if made visible.
        }
        /**
         * True between onStartTrackingTouch and onStopTrackingTouch; setValue reads it to leave
         * the thumb alone during a drag.
         */
        boolean mIsTracking = false;
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Converts bar progress back into a control value, so with min -50 a progress of 60
            // gives 10.
            final int value = mControl != null ? progress + mControl.getMin() : 0;
            if (mValue != null) {
                mValue.setText(mRes.formatter.formatValue(value));
                updateIsModifiedStyles();
            }
            // Only user changes are written to the manager and set mModified. The setProgress call
            // in setValue does not come from the user, so it does not echo the value back.
            if (fromUser && mControl != null) {
                mPqManager.setControlValue(mControl.getControl(), value);
                mModified = true;
            }
            // Runs on every change, programmatic ones included, so save/close always reflects the
            // current state against the baselines.
            configureCancelSaveButtons();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsTracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mIsTracking = false;
        }
    }
    /**
     * Negative button of the open persist dialog. Clicking either dialog button sets it to null,
     * which stops the countdown from touching it.
     */
    Button mPersistPromptDiscardButton;
    int mPersistPromptTimeout;
    SmartPqManager mPqManager;
    /**
     * Keyed by control. It stays null until onSmartPqServiceOpened builds it.
     */
    HashMap<PqControl, ControlSlider> mSliders;
    boolean mAdvanced = false;
    boolean mHidden = false;
    /**
     * Set by user slider changes and cleared by restoreAll, persisting and reset. restoreAll does
     * nothing while it is false.
     */
    boolean mModified = false;
    /**
     * NaN means no tap candidate is in progress; a press that lands on the controls also resets
     * these to NaN.
     */
    float mPointerDownX = Float.NaN;
    float mPointerDownY = Float.NaN;
    boolean mDidInitFocus = false;
    Drawable mPrimaryButtonBackground = null;
    Drawable mSecondaryButtonBackground = null;
    /**
     * The time after which the auto-sanitize check may act. Long.MAX_VALUE disarms it, and each
     * value change re-arms it.
     */
    long mAutoSanitizeCheckTime = Long.MAX_VALUE;
    /**
     * Once the deadline has passed, this disarms the deadline and reverts everything if the
     * settings are not sane. It reposts itself every run, and onStop removes it.
     */
    final Runnable mAutoSanitizeRunnable = new Runnable() {
        @Override
        public void run() {
            final long nowTime = System.currentTimeMillis();
            if (mAutoSanitizeCheckTime < nowTime) {
                mAutoSanitizeCheckTime = Long.MAX_VALUE;
                if (!mPqManager.areSettingsSane()) {
                    restoreAll();
                }
            }
            mHandler.postDelayed(this, AUTO_SANITIZE_DELAY_MILLIS);
        }
    };
    private AlertDialog mPersistPromptDialog;
    private Toast mToast;
    /**
     * Time of the last hide only; showing does not update it.
     */
    private long mPrevHide = 0;
    /**
     * The no-argument Handler is bound to the looper of the constructing thread, so every runnable
     * posted here runs on that thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Posted by scheduleRedisplay when the controls are hidden; it shows them again unless they
     * are already visible.
     */
    private final Runnable mRedisplayer = new Runnable() {
        @Override
        public void run() {
            if (mHidden) {
                toggleVisibility();
            }
        }
    };
    /**
     * Ticks once a second, decreasing the count and relabelling the discard button. At zero it
     * clicks discard, which restores values and dismisses the dialog. For example, starting at 15,
     * the first tick shows 14 and discard fires on the fifteenth tick. Once the button field is
     * cleared, it stops rescheduling.
     */
    final Runnable mPersistPromptRunnable = new Runnable() {
        @Override
        public void run() {
            --mPersistPromptTimeout;
            Log.d(TAG, String.format(Locale.ROOT, "mPersistPromptRunnable %d", mPersistPromptTimeout));
            if (mPersistPromptDiscardButton != null) {
                mPersistPromptDiscardButton.setText(getResources().getString(R.string.discard_with_timeout, mPersistPromptTimeout));
                if (mPersistPromptTimeout <= 0) {
                    mPersistPromptDiscardButton.callOnClick();
                } else {
                    mHandler.postDelayed(this, 1000);
                }
            }
        }
    };

    // SmartPqManager.OnSettingsResetListener:
    @Override
    public void onSettingsReset() {
        // Takes the values after a reset as the new baseline.
        resyncAll();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initReporting();
        setContentView(R.layout.activity_main);
        final Window window = getWindow();
        // Requests a stable fullscreen layout with the navigation and status bars hidden in
        // immersive mode.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity finishes here only when the settings were persisted at once.
                // Otherwise the keep/discard dialog decides what happens.
                if (promptToPersist()) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unsaved changes are written back before the activity finishes.
                restoreAll();
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptToReset();
            }
        });
        findViewById(R.id.advanced).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdvanced = !mAdvanced;
                updateAdvancedLayout();
            }
        });
        final ViewPager2 pager = findViewById(R.id.preview_image_pager);
        pager.setAdapter(new PreviewFragmentStateAdapter(this));
        // Starting in the middle of the very long page count lets the user swipe either way.
        pager.setCurrentItem(PreviewFragmentStateAdapter.getMiddle(), false);
        // Routes the window's callbacks to this activity, so the key and touch overrides below
        // receive events.
        window.setCallback(this);
    }

    /**
     * Firebase is always initialized, but Crashlytics collection is turned on only when sharing
     * usage data is enabled, and off otherwise. Any exception is logged and swallowed, so
     * reporting cannot stop onCreate.
     */
    private void initReporting() {
        try {
            Log.d(TAG, "Initializing default FirebaseApp");
            FirebaseApp.initializeApp(this);
            if (AdvancedSettings.isShareDataUsageEnabled(this, true)) {
                Log.d(TAG, "Enabling Crashlytics");
                FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                firebaseCrashlytics.setCrashlyticsCollectionEnabled(true);
                firebaseCrashlytics.setUserId(BoardConfiguration.getHashedBuildNumber(getApplicationContext()));
                firebaseCrashlytics.setCustomKey("boardConfiguration", MixPanelFormatter
                        .formatModuleType(SMARTPersistenceStorage.getModuleType(this)));
                firebaseCrashlytics.setCustomKey("buildType", Build.TYPE + "Build");
                firebaseCrashlytics.setCustomKey("deviceType", Build.BOARD);
                Log.d(TAG, "Crashlytics was initialized for " + TAG);
            } else {
                Log.d(TAG, "Crashlytics was not initialized for " + TAG + " - Disabling Crashlytics");
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
            }
        } catch (Exception e) {
            Log.e(TAG, "initCrashReporting failed", e);
        }
    }

    /**
     * The order is preset first, then every other control, then brightness, and ABC last of all.
     */
    private void restoreAll() {
        if (mModified) {
            // The preset goes first: setting it applies the preset's values, which the other
            // controls' restores then override.
            final ControlSlider p_slider = mSliders.get(PqControl.PRESET);
            if (p_slider != null) {
                p_slider.restore();
            }
            for (ControlSlider slider : mSliders.values()) {
                // Null sliders and sliders without a control are skipped.
                final PqControl control = slider != null && slider.mControl != null ? slider.mControl.getControl() : null;
                if (control != null) {
                    switch (control) {
                        case PRESET: // Restored first.
                        case BRIGHTNESS: // Ignore: restore separately.
                        case ABC: // Ignore: restore separately.
                            break;
                        default:
                            slider.restore();
                            break;
                    }
                }
            }
            final ControlSlider b_slider = mSliders.get(PqControl.BRIGHTNESS);
            final ControlSlider abc_slider = mSliders.get(PqControl.ABC);
            if (b_slider != null) {
                b_slider.restore();
            }
            if (abc_slider != null) {
                abc_slider.restore();
            }
            // Once restored, the state counts as unmodified, and the reset and save buttons are
            // reevaluated against it.
            mModified = false;
            showHideResetButton();
            configureCancelSaveButtons();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The event is dispatched first, so the focus change affects only later events.
        final boolean ret = super.dispatchKeyEvent(event);
        // The first key event after the sliders exist moves focus to the brightness bar, and this
        // happens only once per activity instance.
        if (!mDidInitFocus && mSliders != null) {
            mDidInitFocus = true;
            final ControlSlider slider = mSliders.get(PqControl.BRIGHTNESS);
            if (slider != null) {
                slider.focus();
            }
        }
        return ret;
    }

    // This activity fills the entire screen, using transparent layers which prevent access to
    // the underlying display layers. Tapping on the display can show/hide the transparent layers
    // but does not dismiss the SmartPqSettings activity.
    // Intercept taps here to show/hide things rather than letting them be consumed below...
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press inside the controls rectangle is cleared to NaN, so it can never toggle
                // visibility.
                mPointerDownX = event.getRawX() + HORIZ_OFFSET_CCB;
                mPointerDownY = event.getRawY();
                if (!mHidden) {
                    // Ignore presses on the dialog if it is visible.
                    final Rect dstRect = new Rect();
                    findViewById(R.id.controls_container).getGlobalVisibleRect(dstRect);
                    if (mPointerDownX >= dstRect.left && mPointerDownX <= dstRect.right &&
                            mPointerDownY >= dstRect.top && mPointerDownY <= dstRect.bottom) {
                        mPointerDownX = Float.NaN;
                        mPointerDownY = Float.NaN;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Runs only for a tap candidate that started outside the visible controls, or
                // anywhere while they are hidden.
                if (!Float.isNaN(mPointerDownX) && !Float.isNaN(mPointerDownY)) {
                    final float x = Math.abs(event.getRawX() + HORIZ_OFFSET_CCB - mPointerDownX);
                    final float y = Math.abs(event.getRawY() - mPointerDownY);
                    final long time = event.getEventTime() - event.getDownTime();
                    final float slop = ViewConfiguration.get(this).getScaledTouchSlop();
                    final long timeout = ViewConfiguration.getLongPressTimeout();
                    // A tap means moving less than the touch slop on both axes and lifting before
                    // the long-press timeout. For example, with a slop of 24 px, a 10 px move
                    // released after 200 ms toggles visibility.
                    if (x < slop && y < slop && time < timeout) {
                        toggleVisibility();
                    }
                    mPointerDownX = Float.NaN;
                    mPointerDownY = Float.NaN;
                }
                break;
        }
        // The event is always passed on, so the controls and the pager still receive it.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Brightness and preset never report insane. With no manager, every control counts as sane.
     */
    boolean isSane(PqControlInfo control) {
        switch (control.getControl()) {
            case BRIGHTNESS: // PqControl.BRIGHTNESS will always be sane.
            case PRESET: // by definition brightness and preset values are always sane.
                return true;
            default:
                if (mPqManager == null) return true;
                // Must copy into control the values to test for sanity.
                control.setValue(mPqManager.getControlValue(control.getControl()));
                return control.isSane();
        }
    }

    /**
     * A control counts as modified when its current value differs from the value the active preset
     * sets for it. For example, preset contrast 50 with current contrast 55 is modified. No
     * manager, no preset, an unknown preset, or a preset without a value for this control all give
     * false.
     */
    boolean isModified(PqControlInfo control) {
        switch (control.getControl()) {
            case BRIGHTNESS: // PqControl.BRIGHTNESS will never be modified.
            case PRESET: // by definition with Brightness and Preset never modified.
                return false;
            default:
                if (mPqManager == null) return false;
                final int currPreset = mPqManager.getControlValue(PqControl.PRESET);
                if (currPreset == Integer.MIN_VALUE) return false;
                PqPresetInfo presetInfo = mPqManager.getDatabase().getPreset(currPreset);
                if (presetInfo == null) return false;
                final int presetValue = presetInfo.getControlValue(control.getControl());
                if (presetValue == Integer.MIN_VALUE) return false;
                return mPqManager.getControlValue(control.getControl()) != presetValue;
        }
    }

    /**
     * The container height is the base height plus one bar height for each slider made visible.
     * For example, two visible sliders give base + 2 * bar_height.
     */
    void updateAdvancedLayout() {
        final TextView advancedButton = findViewById(R.id.advanced);
        advancedButton.setText(mAdvanced ? R.string.hide_advanced : R.string.advanced);
        int shownAdvancedSliders = 0;
        for (ControlSlider slider : mSliders.values()) {
            if (slider.setShowAdvanced(mAdvanced)) {
                ++shownAdvancedSliders;
            }
        }
        final ConstraintLayout container = findViewById(R.id.controls_container);
        container.getLayoutParams().height = (int) (
                getResources().getDimension(R.dimen.dialog_height_no_controls) +
                        (shownAdvancedSliders * getResources().getDimension(R.dimen.bar_height)));
        container.requestLayout();
    }

    /**
     * A new manager is created on each start and released in onStop. If opening fails, the task is
     * finished; the UI is built later, in onSmartPqServiceOpened.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mPqManager = new SmartPqManager(this, this);
        if (!mPqManager.open()) {
            finishAndRemoveTask();
        }
    }

    /**
     * The drawable is loaded once and then shared by every button given this style.
     */
    synchronized void makePrimary(Button button) {
        if (mPrimaryButtonBackground == null) {
            mPrimaryButtonBackground = getDrawable(R.drawable.selector_primary_dialog_button);
        }
        button.setBackground(mPrimaryButtonBackground);
        button.setTextColor(getResources().getColor(android.R.color.white, getTheme()));
    }

    synchronized void makeSecondary(Button button) {
        if (mSecondaryButtonBackground == null) {
            mSecondaryButtonBackground = getDrawable(R.drawable.selector_secondary_dialog_button);
        }
        button.setBackground(mSecondaryButtonBackground);
        button.setTextColor(getResources().getColor(R.color.custom_bluish_gray, getTheme()));
    }

    /**
     * Compares each slider's control value in the manager with its baseline and logs the first
     * difference. An empty map counts as the initial condition.
     */
    boolean isInInitialCondition() {
        for (ControlSlider slider : mSliders.values()) {
            if (slider == null) continue;
            final PqControl control = slider.mControl != null ? slider.mControl.getControl() : null;
            if (control == null) continue;
            final int currValue = mPqManager.getControlValue(control);
            if (currValue != slider.mInitialValue) {
                Log.i(TAG, String.format(Locale.ROOT, "%s: %s != %s", control.key(),
                        slider.mRes.formatter.formatValue(currValue),
                        slider.mRes.formatter.formatValue(slider.mInitialValue)));
                return false;
            }
        }
        return true;
    }

    /**
     * With no change, save is hidden and cancel becomes a primary "close". Any change shows save
     * and demotes cancel to secondary.
     */
    void configureCancelSaveButtons() {
        final Button cancel_button = findViewById(R.id.cancel_button);
        final Button save_button = findViewById(R.id.ok_button);
        if (isInInitialCondition()) {
            save_button.setVisibility(View.GONE);
            cancel_button.setText(R.string.close);
            makePrimary(cancel_button);
        } else {
            cancel_button.setText(R.string.cancel);
            makeSecondary(cancel_button);
            save_button.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void onStop() {
        // Pending countdown and sanitize callbacks are removed, the animation and toast are
        // cancelled and the dialog is dismissed. Then unsaved changes are reverted while the
        // manager is still open, the sliders are detached, and finally the manager is closed.
        super.onStop();
        mHandler.removeCallbacks(mPersistPromptRunnable);
        mHandler.removeCallbacks(mAutoSanitizeRunnable);
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
        if (mPersistPromptDialog != null) {
            mPersistPromptDialog.dismiss();
        }
        if (mSliders != null) {
            restoreAll();
            for (ControlSlider slider : mSliders.values()) {
                slider.detach();
            }
        }
        if (mPqManager != null) {
            mPqManager.removeListener((SmartPqManager.OnControlValueChangeListener)this);
            mPqManager.removeListener((SmartPqManager.OnSettingsResetListener)this);
            mPqManager.close();
            mPqManager = null;
        }
    }

    // SmartPqManager.OnControlValueChangeListener:
    @Override
    public void onControlValueChange(PqControl control, int value) {
        // Each change pushes the sanitize deadline 45 s into the future, so a revert happens only
        // after 45 s without changes.
        mAutoSanitizeCheckTime = System.currentTimeMillis() + AUTO_SANITIZE_TIMEOUT_MILLIS;
        // Controls without a slider still re-arm the deadline and reevaluate the reset button.
        final ControlSlider slider = mSliders.get(control);
        if (slider != null) {
            slider.setValue(getResources(), value);
        }
        if (control == PqControl.PRESET) {
            // Modified styles of all controls depend on the active preset.
            for (ControlSlider cslider : mSliders.values()) {
                if (cslider != null) {
                    cslider.updateIsModifiedStyles();
                }
            }
        } else if (control == PqControl.ABC) {
            // ABC (auto brightness control) when true causes brightness to be automatic, i.e. 50%.
            final ControlSlider b_slider = mSliders.get(PqControl.BRIGHTNESS);
            if (b_slider != null) {
                if (value == 1) {
                    b_slider.setValue(getResources(), 50);
                } else {
                    // When ABC is turned off, the stored brightness is shown again.
                    b_slider.setValue(getResources(), mPqManager.getControlValue(PqControl.BRIGHTNESS));
                }
            }
        }
        showHideResetButton();
    }

    void showHideResetButton() {
        findViewById(R.id.reset_button).setVisibility(shouldShowResetButton() ? View.VISIBLE :View.GONE);
    }

    /**
     * Scheduled when the controls are hidden and cancelled when they are shown, so hidden controls
     * come back after 45 s.
     */
    private void scheduleRedisplay() {
        mHandler.postDelayed(mRedisplayer, REDISPLAY_TIMEOUT_MILLIS);
    }

    private void cancelRedisplay() {
        mHandler.removeCallbacks(mRedisplayer);
    }

    private ViewPropertyAnimator mAnimator;

    /**
     * Showing is always allowed, but hiding only when more than 800 ms have passed since the
     * previous hide. For example, hidden at t=1000 and shown at t=1300, a hide at t=1500 is
     * ignored (500 ms) while one at t=1900 goes through.
     */
    public void toggleVisibility() {
        final long time = System.currentTimeMillis();
        final long deltaTime = time - mPrevHide;
        if (mHidden || deltaTime > FASTEST_TOGGLE_MILLIS) {
            if (!mHidden) {
                mPrevHide = time;
            }
            mHidden = !mHidden;
            updateVisibility();
            if (mHidden) {
                scheduleRedisplay();
            } else {
                cancelRedisplay();
            }
        }
    }
    
    /**
     * Hiding shows a toast and fades the container out. Showing cancels any fade and toast and
     * makes the container fully opaque.
     */
    public void updateVisibility() {
        final View container = findViewById(R.id.controls_container);
        if (mHidden) {
            mToast = Toast.makeText(this, R.string.tap_to_show, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.show();
            mAnimator = container.animate()
                .alpha(0f)
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Alpha is reset after the fade, so a later show does not start
                        // transparent.
                        container.setVisibility(View.GONE);
                        container.setAlpha(1f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // A cancelled fade leaves the container visible, which is what the show
                        // path relies on.
                        container.setVisibility(View.VISIBLE);
                        container.setAlpha(1f);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
        } else {
            if (mAnimator != null) {
                mAnimator.cancel();
                mAnimator = null;
            }
            if (mToast != null) {
                mToast.cancel();
                mToast = null;
            }
            container.setVisibility(View.VISIBLE);
            container.setAlpha(1f);
        }
    }

    /**
     * The positive button resets to defaults, and the negative button only closes the dialog.
     */
    void promptToReset() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.reset_prompt);
        builder.setTitle(R.string.dialog_title);
        builder.setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                resetSettingsToDefault();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    void resetSettingsToDefault() {
        // Cleared first so that a later restore treats the reset values as unmodified. The
        // buttons do so once resyncAll takes the reset values as the new baseline.
        mModified = false;
        configureCancelSaveButtons();
        // resyncAll runs FASTEST_TOGGLE_MILLIS after the reset request and takes whatever values
        // the manager reports then as the baseline.
        mPqManager.performReset();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                resyncAll();
            }
        }, FASTEST_TOGGLE_MILLIS);
    }
    /**
     * Makes the current values the new baseline for isInInitialCondition and restore(), and
     * configures the buttons against it.
     */
    void resyncAll() {
        for (ControlSlider slider : mSliders.values()) {
            slider.resyncInitialValue();
        }
        showHideResetButton();
        configureCancelSaveButtons();
    }

    /**
     * The reset button shows when the default preset is not active, or when brightness or ABC
     * differs from its database default.
     */
    boolean shouldShowResetButton() {
        return !mPqManager.isPresetActive(mPqManager.getDatabase().getControl(PqControl.PRESET).getDefaultValue()) ||
                mPqManager.getControlValue(PqControl.BRIGHTNESS) !=
                        mPqManager.getDatabase().getControl(PqControl.BRIGHTNESS).getDefaultValue() ||
                mPqManager.getControlValue(PqControl.ABC) !=
                        mPqManager.getDatabase().getControl(PqControl.ABC).getDefaultValue();
    }

    /**
     * With sane settings, the values are persisted at once, the baseline is updated, and the
     * method returns true so the caller finishes. Otherwise it shows a keep/discard dialog with a
     * countdown and returns false.
     */
    boolean promptToPersist() {
        if (mPqManager.areSettingsSane()) {
            mPqManager.persist();
            mModified = false;
            configureCancelSaveButtons();
            resyncAll();
            return true;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirmation_question);
        builder.setTitle(R.string.dialog_title);
        builder.setPositiveButton(R.string.keep, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Persisting and finishing are posted so they run after the click handler has
                // dismissed the dialog.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPqManager.persist();
                        mModified = false;
                        configureCancelSaveButtons();
                        resyncAll();
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                // Clearing the button field and the count stops the countdown from firing discard
                // afterwards.
                mPersistPromptDiscardButton = null;
                mHandler.removeCallbacks(mPersistPromptRunnable);
                mPersistPromptTimeout = 0;
                dialog.dismiss();
            }
        });
        mPersistPromptTimeout = PERSIST_PROMPT_TIMEOUT_SECONDS;
        builder.setNegativeButton(getResources().getString(R.string.discard_with_timeout, mPersistPromptTimeout),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                mPersistPromptDiscardButton = null;
                mHandler.removeCallbacks(mPersistPromptRunnable);
                mPersistPromptTimeout = 0;
                // Discard reverts the values but keeps the activity open.
                restoreAll();
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The field is cleared only if it still refers to this dialog.
                if (dialog.equals(mPersistPromptDialog)) {
                    mPersistPromptDialog = null;
                }
            }
        });
        mPersistPromptDialog = builder.create();
        mPersistPromptDialog.show();
        mPersistPromptDiscardButton = mPersistPromptDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The first tick comes one second after the dialog appears.
        mHandler.postDelayed(mPersistPromptRunnable, 1000);
        return false;
    }

    boolean isPresetActive() {
        return mPqManager.isPresetActive(mPqManager.getControlValue(PqControl.PRESET));
    }

    // SmartPqManager.OnStatusChangeListener:
    @Override
    public void onSmartPqServiceOpened(SmartPqManager pqManager) {
        // A manager reporting a different API version closes the task before any slider is built.
        if (mPqManager.getApiVersion() != SmartPqManager.API_VERSION) {
            finishAndRemoveTask();
            return;
        }
        final PqDatabase db = mPqManager.getDatabase();
        mSliders = new HashMap<PqControl, ControlSlider>();
        for (PqControl pqc : PqControl.values()) {
            final ControlResources cres = getControlResources(pqc);
            if (cres != null) {
                final PqControlInfo cinfo = db.getControl(pqc);
                // Missing or hidden controls get no slider, so restoreAll, isInInitialCondition
                // and the change callbacks ignore them.
                if (cinfo == null || cinfo.isHidden()) {
                    continue;
                }
                final ControlSlider slider = new ControlSlider(cinfo, cres);
                mSliders.put(pqc, slider);
            }
        }
        // ABC when true causes brightness to be automatic, i.e. 50%
        final PqControlInfo cinfo = db.getControl(PqControl.ABC);
        if (cinfo != null && cinfo.getValue() == 1) {
            final ControlSlider b_slider = mSliders.get(PqControl.BRIGHTNESS);
            if (b_slider != null) {
                b_slider.setValue(getResources(), 50);
            }
        }
        // Listeners are added only after mSliders exists, because onControlValueChange reads it.
        mPqManager.addListener((SmartPqManager.OnControlValueChangeListener)this);
        mPqManager.addListener((SmartPqManager.OnSettingsResetListener)this);
        // Advanced controls start shown when no preset is active.
        mAdvanced = !isPresetActive();
        updateAdvancedLayout();
        mHidden = false;
        findViewById(R.id.controls_container).setVisibility(mHidden ? View.GONE : View.VISIBLE);
        final ViewPager2 pager = findViewById(R.id.preview_image_pager);
        pager.setCurrentItem(PreviewFragmentStateAdapter.getMiddle(), false);
        // Polling starts disarmed because mAutoSanitizeCheckTime is still Long.MAX_VALUE. Nothing
        // is reverted until a value change arms the deadline.
        mHandler.postDelayed(mAutoSanitizeRunnable, AUTO_SANITIZE_DELAY_MILLIS);
        showHideResetButton();
        configureCancelSaveButtons();
    }
    @Override
    public void onSmartPqServiceOpenFailed(SmartPqManager pqManager, Exception ex) {
        finishAndRemoveTask();
    }

    @Override
    public void onSmartPqServiceClosed(SmartPqManager pqManager, Exception ex) {
        // A close without an exception is ignored; a close with an error finishes the task.
        if (ex != null) finishAndRemoveTask();
    }

    /**
     * Fakes endless paging by repeating the images. Nine images times 20000 gives 180000 pages,
     * and the middle is 90000; since 90000 % 9 is 0, the pager opens on default_sample.
     */
    static class PreviewFragmentStateAdapter extends FragmentStateAdapter {
        final static int INFINITE_PAGER_LIMIT = 20000;
        final static int[] RESOURCES = new int[]{
                R.drawable.default_sample,
                R.drawable.red_lanterns,
                R.drawable.green_rocks,
                R.drawable.blue_shore,
                R.drawable.yellow_ducklings,
                R.drawable.purple_trees,
                R.drawable.teal_sunflowers,
                R.drawable.orange_fruits,
                R.drawable.test_pattern
        };
        static int getMiddle() {
            return (RESOURCES.length * INFINITE_PAGER_LIMIT) / 2;
        }

        public PreviewFragmentStateAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }
        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // The page position is wrapped onto the image list, so for example page 90001 shows
            // red_lanterns.
            return PreviewFragment.newInstance(RESOURCES[position % RESOURCES.length]);
        }
        @Override
        public int getItemCount() {
            return RESOURCES.length * INFINITE_PAGER_LIMIT;
        }
    }
}
