/*
 * Tests run MainActivity against a fresh SmartPqService installed before each test, build the
 * screen through open(), and check views, live service values and saved values. Timed behaviour
 * (the Discard countdown, the 45 s revert and redisplay, the 800 ms hide guard) is driven by
 * advance(), which moves the main looper's clock and runs what falls due. drag() imitates a finger
 * so that the bars' listeners see fromUser. Each open() overwrites controller and activity, so a
 * test that opens twice works on the latest screen.
 */
package com.norletor.pq.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.firebase.FirebaseApp;
import com.norletor.commonframework.provider.AdvancedSettings;
import com.norletor.pq.PqControl;
import com.norletor.pq.PqControlInfo;
import com.norletor.pq.PqDatabase;
import com.norletor.pq.PqService;
import com.norletor.pq.SmartPqManager;
import com.norletor.pq.service.SmartPqService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The settings screen with the PQ service stand-in bound, as the start runs it. MainActivity's
 * package is instrumented so that its System.currentTimeMillis() follows the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.norletor.pq.settings")
public class MainActivityTest {
    /**
     * value() reads from this field, so a test that installs another service must also assign it
     * here to read values back, as the restore-order test does.
     */
    private SmartPqService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Later PqBoard.install calls in a test replace this binding for the next open().
        service = PqBoard.install();
    }

    private MainActivity open() {
        // setup() runs the activity through create, start and resume; the idle that follows lets
        // the bind finish and the rows fill from the service.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return activity = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(long millis) {
        // Moves the looper clock by the given time and runs every task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int value(PqControl control) throws RemoteException {
        // Reads the service's live value, not what the screen shows.
        return service.getControlValue(control.index());
    }

    /** Moves the bar as a finger does: the bar moves and tells its listener fromUser. */
    private void drag(int barId, int progress) {
        // Calls ProgressBar's hidden setProgressInternal(progress, fromUser = true, animate =
        // false) through reflection, because the public setProgress reports fromUser as false.
        ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, activity.findViewById(barId), "setProgressInternal",
                ClassParameter.from(int.class, progress), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        idle();
    }

    private int textColor(int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    private int color(int res) {
        return activity.getColor(res);
    }

    private void tapAt(float x, float y) {
        // A down and, 50 ms later, an up at the same pixel; at xhdpi the 360 by 640 dp screen is
        // 720 by 1280 pixels, so (5, 5) lies in a corner.
        final long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void opensWithRowsFromServiceDatabase() {
        open();
        assertEquals(SmartPqManager.STATUS_OPENED, activity.mPqManager.status());
        assertEquals("Neutral", text(R.id.preset_value));
        assertEquals("60", text(R.id.brightness_value));
        final SeekBar preset = activity.findViewById(R.id.preset_bar);
        assertEquals(4, preset.getMax());
        // The preset bar runs 0 to 4 for presets 1 to 5, so preset 3 sits at progress 2.
        assertEquals(2, preset.getProgress());
        assertEquals(60, ((SeekBar) activity.findViewById(R.id.brightness_bar)).getProgress());
        assertEquals(511, ((SeekBar) activity.findViewById(R.id.contrast_bar)).getMax());
        assertTrue(shown(R.id.brightness_row));
        assertFalse("advanced rows start hidden when the preset is active", shown(R.id.contrast_row));
        assertEquals("Close", text(R.id.cancel_button));
        assertFalse(shown(R.id.ok_button));
        assertFalse(shown(R.id.reset_button));
        final float density = activity.getResources().getDisplayMetrics().density;
        // The container is 144 dp plus 48 dp per shown row; with preset and brightness shown that
        // is 240 dp, 480 pixels at density 2.
        assertEquals((int) ((144 + 2 * 48) * density),
                activity.findViewById(R.id.controls_container).getLayoutParams().height);
        final ViewPager2 pager = activity.findViewById(R.id.preview_image_pager);
        assertEquals(9 * 20000, pager.getAdapter().getItemCount());
        // The pager starts in the middle of 180000 items at 90000, a multiple of nine, so it shows
        // the first sample and can page far either way.
        assertEquals(9 * 10000, pager.getCurrentItem());
    }

    @Test
    public void dragSetsServiceValueAndLabels() throws RemoteException {
        open();
        drag(R.id.preset_bar, 4);
        // Progress 4 is preset 5.
        assertEquals(5, value(PqControl.PRESET));
        assertEquals("Coolest", text(R.id.preset_value));
        // Preset 5's lightness is 256 + 128 = 384.
        assertEquals("preset 5's values applied", 256 + 128, value(PqControl.LIGHTNESS));
        assertTrue(shown(R.id.ok_button));
        // With a change unsaved, OK appears and Close turns into Cancel.
        assertEquals("Cancel", text(R.id.cancel_button));
        drag(R.id.brightness_bar, 80);
        assertEquals(80, value(PqControl.BRIGHTNESS));
        assertEquals("80", text(R.id.brightness_value));
    }

    @Test
    public void formattersNamePresetsAndShowAutoBrightness() throws RemoteException {
        open();
        final String[] names = {"Warmest", "Warm", "Neutral", "Cool", "Coolest", "Neutral"};
        for (int preset = 1; preset <= 6; ++preset) {
            // Preset 6 lies beyond the bar's range yet still formats.
            assertEquals(names[preset - 1], activity.PRESET_FORMATTER.formatValue(preset));
        }
        assertEquals("75", activity.BRIGHTNESS_FORMATTER.formatValue(75));
        assertEquals("OFF", ControlValueFormatter.ON_OFF_FORMATTER.formatValue(0));
        // Here -1 reads ON.
        assertEquals("ON", ControlValueFormatter.ON_OFF_FORMATTER.formatValue(-1));
        assertEquals("N/A", ControlValueFormatter.INTEGER_FORMATTER.formatValue(Integer.MIN_VALUE));
        // ABC switched on by the service: brightness reads AUTO at 50, and back when off.
        service.setControlValue(PqControl.ABC.index(), 1);
        idle();
        assertEquals("AUTO", text(R.id.brightness_value));
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.brightness_bar)).getProgress());
        assertTrue("ABC on is not the default", shown(R.id.reset_button));
        service.setControlValue(PqControl.ABC.index(), 0);
        idle();
        assertEquals("60", text(R.id.brightness_value));
    }

    @Test
    public void modifiedAndInsaneValueStyles() {
        open();
        // Advanced must be open for the contrast and red rows to be shown.
        activity.findViewById(R.id.advanced).performClick();
        assertEquals(color(R.color.value_text), textColor(R.id.contrast_value));
        drag(R.id.contrast_bar, 300);
        assertEquals(color(R.color.value_text_modified), textColor(R.id.contrast_value));
        // Brightness and preset are never modified or insane.
        drag(R.id.brightness_bar, 100);
        assertEquals(color(R.color.value_text), textColor(R.id.brightness_value));
        // A value outside the control's lower..upper window is insane, before modified.
        activity.mPqManager.getDatabase().getControl(PqControl.RED).setUpper(300);
        // RED's upper bound was lowered to 300, so 301 lies outside the window and the insane
        // style wins over the modified one.
        drag(R.id.red_bar, 301);
        assertEquals(color(R.color.value_text_insane), textColor(R.id.red_value));
        // Selecting another preset restyles against that preset's values.
        drag(R.id.preset_bar, 3);
        assertEquals(color(R.color.value_text), textColor(R.id.contrast_value));
    }

    @Test
    public void tapValueStepsUpTitleStepsDown() throws RemoteException {
        open();
        final View row = activity.findViewById(R.id.brightness_row);
        // A tap on the value steps up by one (60 to 61), and each tap on the row's first child,
        // the title, steps down by one (61, 60, 59).
        activity.findViewById(R.id.brightness_value).performClick();
        idle();
        assertEquals(61, value(PqControl.BRIGHTNESS));
        assertEquals(61, ((SeekBar) activity.findViewById(R.id.brightness_bar)).getProgress());
        ((ViewGroup) row).getChildAt(0).performClick();
        idle();
        ((ViewGroup) row).getChildAt(0).performClick();
        idle();
        assertEquals(59, value(PqControl.BRIGHTNESS));
        drag(R.id.brightness_bar, 100);
        // No idle follows this click: the clamped value is already set when the click returns.
        activity.findViewById(R.id.brightness_value).performClick();
        assertEquals("clamped to the bar max", 100, value(PqControl.BRIGHTNESS));
    }

    @Test
    public void advancedShowsAndHidesRowsAndSizesDialog() throws JSONException {
        open();
        final float density = activity.getResources().getDisplayMetrics().density;
        activity.findViewById(R.id.advanced).performClick();
        assertEquals("Hide advanced", text(R.id.advanced));
        for (int row : new int[] {R.id.contrast_row, R.id.lightness_row, R.id.saturation_row, R.id.red_row,
                R.id.green_row, R.id.blue_row}) {
            assertTrue(shown(row));
        }
        // Eight shown rows give 144 + 384 = 528 dp, 1056 pixels at density 2.
        assertEquals((int) ((144 + 8 * 48) * density),
                activity.findViewById(R.id.controls_container).getLayoutParams().height);
        activity.findViewById(R.id.advanced).performClick();
        assertEquals("Advanced", text(R.id.advanced));
        assertFalse(shown(R.id.blue_row));
        assertEquals((int) ((144 + 2 * 48) * density),
                activity.findViewById(R.id.controls_container).getLayoutParams().height);
        // A hidden SATURATION and a missing BLUE have no row, Advanced on or off.
        final PqDatabase db = PqDatabase.createTestDatabase().addControl(new PqControlInfo(new JSONObject(
                "{\"control\":\"saturation\",\"min\":0,\"max\":511,\"default\":256,\"hidden\":true}")));
        db.getAvailableControls().remove(PqControl.BLUE);
        // The field service is not reassigned here; only the screen opened next uses this
        // database.
        PqBoard.install(new SmartPqService(db));
        open();
        assertTrue("no preset stands without BLUE, so Advanced starts on", shown(R.id.red_row));
        assertFalse(shown(R.id.saturation_row));
        assertFalse(shown(R.id.blue_row));
    }

    @Test
    public void advancedStartsOpenWhenNoPresetIsActive() throws RemoteException {
        // GREEN at 100 matches no preset's values, so no preset is active when the screen opens.
        service.setControlValue(PqControl.GREEN.index(), 100);
        open();
        assertTrue(shown(R.id.green_row));
        assertEquals("100", text(R.id.green_value));
        // 100 differs from the preset's green value, so the value is styled as modified.
        assertEquals(color(R.color.value_text_modified), textColor(R.id.green_value));
    }

    @Test
    public void saveOfSaneSettingsPersistsAtOnce() throws RemoteException {
        open();
        drag(R.id.brightness_bar, 80);
        // Brightness 80 is sane, so OK saves without a prompt.
        activity.findViewById(R.id.ok_button).performClick();
        assertEquals(80, service.getSavedValue(PqControl.BRIGHTNESS));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void saveOfInsaneSettingsAsksKeepOrDiscard() throws RemoteException {
        open();
        drag(R.id.contrast_bar, 300);
        activity.findViewById(R.id.ok_button).performClick();
        final AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The Discard button counts down the seconds left, from 15.
        assertEquals("Discard (15)", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertFalse(activity.isFinishing());
        advance(1000);
        assertEquals("Discard (14)", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Keep saves the insane value and finishes the screen.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(300, service.getSavedValue(PqControl.CONTRAST));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        advance(20000);
        // Advancing well past the countdown leaves 300 in place.
        assertEquals("the countdown stopped", 300, value(PqControl.CONTRAST));
    }

    @Test
    public void persistPromptDiscardsAtZero() throws RemoteException {
        open();
        drag(R.id.contrast_bar, 300);
        activity.findViewById(R.id.ok_button).performClick();
        final AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Fourteen one-second steps bring the countdown to 1 with the value still unchanged.
        for (int second = 1; second <= 14; ++second) {
            advance(1000);
        }
        assertEquals(300, value(PqControl.CONTRAST));
        assertEquals("Discard (1)", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        advance(1000);
        // At zero the value reverts to 256 and that value is saved too.
        assertEquals(256, value(PqControl.CONTRAST));
        assertEquals(256, service.getSavedValue(PqControl.CONTRAST));
        assertFalse(prompt.isShowing());
        assertFalse(activity.isFinishing());
        // With nothing unsaved the screen stays open and OK is hidden.
        assertFalse(shown(R.id.ok_button));
    }

    @Test
    public void cancelOrLeavingRevertsUnsavedChanges() throws RemoteException {
        // Values the service holds at open form the baseline that Cancel restores, here GREEN at
        // 100.
        service.setControlValue(PqControl.GREEN.index(), 100);
        open();
        drag(R.id.preset_bar, 0);
        drag(R.id.brightness_bar, 10);
        activity.findViewById(R.id.cancel_button).performClick();
        assertEquals(3, value(PqControl.PRESET));
        assertEquals(100, value(PqControl.GREEN));
        // Cancel restores every control the screen changed, not only the last one dragged.
        assertEquals(60, value(PqControl.BRIGHTNESS));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        open();
        drag(R.id.preset_bar, 4);
        // Leaving through pause and stop reverts unsaved changes the same way.
        controller.pause().stop();
        assertEquals(3, value(PqControl.PRESET));
        assertEquals(100, value(PqControl.GREEN));
    }

    @Test
    public void restoreSetsPresetFirstAndBrightnessThenAbcLast() {
        final List<PqControl> sets = new ArrayList<>();
        PqBoard.install(service = new SmartPqService(PqDatabase.createTestDatabase()) {
            @Override
            public boolean setControlValue(int controlId, int value) throws RemoteException {
                sets.add(PqControl.withIndex(controlId));
                return super.setControlValue(controlId, value);
            }
        });
        open();
        drag(R.id.brightness_bar, 10);
        sets.clear();
        activity.findViewById(R.id.cancel_button).performClick();
        // Cancel writes nine values: PRESET first, then six not checked here, then BRIGHTNESS and
        // ABC last.
        assertEquals(9, sets.size());
        assertEquals(PqControl.PRESET, sets.get(0));
        assertEquals(PqControl.BRIGHTNESS, sets.get(7));
        assertEquals(PqControl.ABC, sets.get(8));
    }

    @Test
    public void resetConfirmsResetsAndTakesNewBaseline() throws RemoteException {
        service.setControlValue(PqControl.PRESET.index(), 4);
        // Preset 4 is saved before the screen opens, so Reset shows at once.
        service.persist();
        open();
        assertTrue(shown(R.id.reset_button));
        activity.findViewById(R.id.reset_button).performClick();
        final AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Reset all picture settings to their defaults?",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After the confirmed reset, preset and RED are back at their defaults.
        assertEquals(3, value(PqControl.PRESET));
        assertEquals(256, value(PqControl.RED));
        assertEquals("Neutral", text(R.id.preset_value));
        assertFalse(shown(R.id.reset_button));
        // After 800 ms the reset values count as the new baseline: OK is hidden and Cancel reads
        // Close again.
        advance(800);
        assertFalse(shown(R.id.ok_button));
        assertEquals("Close", text(R.id.cancel_button));
    }

    @Test
    public void tapOutsideHidesAndControlsComeBackAfter45s() {
        open();
        final View container = activity.findViewById(R.id.controls_container);
        // The comment on this line explains the wait; without it the first hide would be refused.
        advance(1000); // The sandbox clock starts near 0, within 800 ms of the "last hide".
        // (400, 600) lands on the dialog, so it does not hide the controls.
        tapAt(400, 600);
        advance(1000);
        assertTrue("a tap on the dialog is not a toggle", container.isShown());
        tapAt(5, 5);
        // A tap outside shows the hint toast at once, and the container is gone a second later.
        assertEquals("Tap the screen to show the settings", ShadowToast.getTextOfLatestToast());
        advance(1000);
        assertEquals(View.GONE, container.getVisibility());
        advance(44000);
        // 45 s after the hide the controls are shown again.
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    @Test
    public void hideIsRefusedWithin800msOfTheLastHide() {
        open();
        final View container = activity.findViewById(R.id.controls_container);
        // The first tap hides; the second, 100 ms later, shows again; the third, 200 ms after the
        // hide, is refused.
        advance(1000);
        tapAt(5, 5);
        advance(100);
        tapAt(5, 5);
        assertEquals("showing is always allowed", View.VISIBLE, container.getVisibility());
        advance(100);
        tapAt(5, 5);
        advance(500);
        assertEquals(View.VISIBLE, container.getVisibility());
        advance(700);
        // This tap comes 1300 ms after the last hide, so it hides.
        tapAt(5, 5);
        advance(500);
        assertEquals(View.GONE, container.getVisibility());
        tapAt(5, 5);
        advance(45000);
        assertEquals("shown before 45 s: no redisplay toggles it", View.VISIBLE, container.getVisibility());
    }

    @Test
    public void insaneSettingsRevert45sAfterTheLastChange() throws RemoteException {
        open();
        drag(R.id.contrast_bar, 300);
        // 300 is set at 0 s and 310 at 30 s; at 60 s only 30 s have passed since the last change.
        advance(30000);
        drag(R.id.contrast_bar, 310);
        advance(30000);
        assertEquals(310, value(PqControl.CONTRAST));
        advance(16000);
        // At 76 s, 46 s after the last change, CONTRAST reverts to 256 and OK hides.
        assertEquals(256, value(PqControl.CONTRAST));
        assertFalse(shown(R.id.ok_button));
    }

    @Test
    public void followsServiceChangesAndResets() throws RemoteException {
        open();
        activity.findViewById(R.id.advanced).performClick();
        service.setControlValue(PqControl.PRESET.index(), 1);
        idle();
        assertEquals("Warmest", text(R.id.preset_value));
        // Preset 1 brings RED 286, and both label and bar follow the service.
        assertEquals("286", text(R.id.red_value));
        assertEquals(286, ((SeekBar) activity.findViewById(R.id.red_bar)).getProgress());
        assertTrue(shown(R.id.reset_button));
        // A reset made by the service also updates the screen and hides Reset.
        service.performReset();
        idle();
        assertEquals("Neutral", text(R.id.preset_value));
        assertFalse(shown(R.id.reset_button));
    }

    @Test
    public void previewPagesWrapAroundNineSamples() {
        open();
        final ViewPager2 pager = activity.findViewById(R.id.preview_image_pager);
        final int middle = pager.getCurrentItem();
        assertEquals(R.drawable.default_sample, shownSample(pager));
        pager.setCurrentItem(middle + 1, false);
        idle();
        // The next page shows the second sample, and the one before the middle wraps round to the
        // last of the nine.
        assertEquals(R.drawable.red_lanterns, shownSample(pager));
        pager.setCurrentItem(middle - 1, false);
        idle();
        assertEquals(R.drawable.test_pattern, shownSample(pager));
    }

    private int shownSample(ViewPager2 pager) {
        // ViewPager2's fragment adapter tags each page "f" plus its item id, which is its position
        // unless the adapter overrides getItemId.
        final Fragment page = activity.getSupportFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
        return shadowOf(((ImageView) page.getView()).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void crashReportingFollowsShareUsageSetting() {
        final Context context = RuntimeEnvironment.getApplication();
        final SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.crashlytics", 0);
        // Clearing the Firebase apps lets the count start from zero in this test.
        FirebaseApp.clearInstancesForTest();
        AdvancedSettings.setShareDataUsageEnabled(context, false);
        open();
        assertEquals(1, FirebaseApp.getApps(context).size());
        // With usage sharing off, crash collection is stored as disabled.
        assertFalse(prefs.getBoolean("firebase_crashlytics_collection_enabled", true));
        // The first screen is destroyed before the setting changes, so the second open reads the
        // new value.
        controller.pause().stop().destroy();
        AdvancedSettings.setShareDataUsageEnabled(context, true);
        open();
        assertTrue(prefs.getBoolean("firebase_crashlytics_collection_enabled", false));
    }

    @Test
    public void closesWhenBindIsRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(PqService.SERVICE_COMPONENT_NAME);
        // A refused bind finishes the screen during setup.
        assertTrue(open().isFinishing());
    }

    @Test
    public void closesOnWrongApiVersionOrLostService() {
        PqBoard.install(new SmartPqService(PqDatabase.createTestDatabase()) {
            @Override
            public int getApiVersion() {
                return 1;
            }
        });
        // API version 1 is refused, and the screen finishes.
        assertTrue(open().isFinishing());

        PqBoard.install(new SmartPqService(PqDatabase.createTestDatabase()) {
            @Override
            public boolean setControlValue(int controlId, int value) throws RemoteException {
                throw new RemoteException("service died");
            }
        });
        open();
        // This service throws only on sets, so opening succeeds and the first drag makes it fail
        // and finish the screen.
        assertFalse(activity.isFinishing());
        drag(R.id.contrast_bar, 300);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstKeyPressFocusesBrightness() {
        open();
        final SeekBar brightness = activity.findViewById(R.id.brightness_bar);
        assertFalse(brightness.isFocused());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        // The first DPAD_DOWN moves focus to the brightness bar.
        assertTrue(brightness.isFocused());
        activity.findViewById(R.id.preset_bar).requestFocus();
        // Focus is already on the preset bar, and a later key event leaves it there.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue("only the first key press", activity.findViewById(R.id.preset_bar).isFocused());
    }
}
