/*
 * Checks, under Robolectric, how SMARTNoTouchRegionManager ties a region's registration to a
 * view's window. A region set before the view has a window is sent once the view is attached.
 * Later regions update the same handle, and detaching releases it. Reattaching takes a new handle,
 * and after destroy nothing is registered again. The StandInInputFilter in the context receives
 * the registrations, and the tests read its handles and free count. setUp gives each test an
 * activity with a FrameLayout root, and attach adds a view and idles the main looper before
 * returning it.
 */
package com.norletor.commonframework.input;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.norletor.commonframework.BoardServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smart.board.StandInInputFilter;

@RunWith(RobolectricTestRunner.class)
public class SMARTNoTouchRegionManagerTest {

    /**
     * Built with 1, so one region can be registered at a time; handle numbers start at 1 and the
     * next registration gets 2.
     */
    private final StandInInputFilter mHost = new StandInInputFilter(1);
    /**
     * The filter goes in as the context's input service; without it create returns null, as the
     * next test shows.
     */
    private final Context mContext = BoardServices.context(null, mHost);
    private FrameLayout mRoot;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mRoot = new FrameLayout(activity);
        activity.setContentView(mRoot);
        // Idles the main looper so work queued by the activity setup finishes before a test
        // begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View attach(View view) {
        mRoot.addView(view);
        // Idling runs any work the attach queued on the main looper, so the manager has reacted
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void regionFollowsTheViewsWindow() {
        View view = new View(mRoot.getContext());
        SMARTNoTouchRegionManager manager = SMARTNoTouchRegionManager.create(mContext, view);
        NoTouchRegion region = new NoTouchRegion(new Region(10, 20, 110, 70));
        // Set before the view has a window: sent once the region is registered.
        manager.setNoTouchRegion(region);
        // With no window there is nothing to register, so the region is only held.
        assertFalse(manager.isRegionAttached());

        attach(view);
        // Attaching registers under handle 1 with this view's window token and the region set
        // earlier.
        assertTrue(manager.isRegionAttached());
        NoTouchRegionHandle first = new NoTouchRegionHandle(1);
        assertSame(view.getWindowToken(), mHost.getWindowToken(first));
        assertSame(region, mHost.getRegion(first));

        NoTouchRegion moved = new NoTouchRegion(new Region(0, 0, 5, 5));
        manager.setNoTouchRegion(moved);
        // While attached, a new region replaces the one under the same handle instead of taking
        // another.
        assertSame(moved, mHost.getRegion(first));

        mRoot.removeView(view);
        assertFalse(manager.isRegionAttached());
        // Detaching unregisters and gives the single region back, so the free count is 1 again.
        assertEquals(1, mHost.getAvailableNoTouchRegions());

        // Attached again: a new handle carries the latest region.
        attach(view);
        assertSame(moved, mHost.getRegion(new NoTouchRegionHandle(2)));

        manager.destroy();
        // destroy releases the region registered under handle 2.
        assertEquals(1, mHost.getAvailableNoTouchRegions());
        mRoot.removeView(view);
        attach(view);
        // After destroy, a fresh attach registers nothing and the free count stays at 1.
        assertFalse(manager.isRegionAttached());
        assertEquals(1, mHost.getAvailableNoTouchRegions());
    }

    @Test
    public void createNeedsTheServiceAndAFreeRegion() {
        View view = attach(new View(mRoot.getContext()));
        // No service in the context: create gives null instead of a manager.
        assertNull(SMARTNoTouchRegionManager.create(BoardServices.context(null, null), view));
        // A service with zero free regions also gives null.
        assertNull(SMARTNoTouchRegionManager.create(BoardServices.context(null, new StandInInputFilter(0)), view));

        // Already attached: registers at once, taking the only free region.
        assertTrue(SMARTNoTouchRegionManager.create(mContext, view).isRegionAttached());
        // The first manager still holds the only region, so a second attached view can't get one.
        SMARTNoTouchRegionManager second = SMARTNoTouchRegionManager.create(
                mContext, attach(new View(mRoot.getContext())));
        assertNull(second);
    }

    @Test
    public void viewRegionIsTheViewsScreenBounds() {
        View view = new View(mRoot.getContext());
        view.setLayoutParams(new FrameLayout.LayoutParams(300, 50));
        // The translation moves where the view is drawn without changing its layout position.
        view.setTranslationX(100);
        attach(view);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        Rect bounds = SMARTNoTouchRegionManager.getViewRegion(view).getRegion().getBounds();
        // getViewRegion gives the view's screen rectangle, its screen location plus width and
        // height: here left 100, right 400, 50 high.
        assertEquals(new Rect(location[0], location[1], location[0] + 300, location[1] + 50), bounds);
        // The 100-pixel translation appears in the screen location, so the bounds follow the drawn
        // view.
        assertEquals(100, location[0]);
    }
}
