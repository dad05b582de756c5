/*
 * Registers and maintains a screen area with a system input filter service, tied to whether a
 * given view is attached to a window. create() looks up the "SMARTInputFilter" binder, gives up if
 * no region slots are free, and builds the manager, whose constructor hooks an attach-state
 * listener. On attach the listener obtains a region handle for the view's window token and pushes
 * the stored region; on detach or destroy() it removes the handle. setNoTouchRegion stores the
 * region at any time and sends it only while a handle exists.
 */
package com.norletor.commonframework.input;

import android.content.Context;
import android.graphics.Region;
import android.os.IBinder;
import android.os.ISMARTInputFilter;
import android.util.Log;
import android.view.View;

public final class SMARTNoTouchRegionManager {

    private static final String TAG = "SMARTNoTouchRegionManager";
    private ISMARTInputFilter mService;
    private final View mView;
    private final String mPackageName;
    private final ViewStateChangeListener mViewStateListener = new ViewStateChangeListener();
    /**
     * Handle from the service while the view is attached; null means nothing is registered, and
     * both updates and removal are skipped while it is null.
     */
    private volatile NoTouchRegionHandle mRegionId = null;
    /**
     * Last region passed to setNoTouchRegion, kept even while no handle exists so it can be sent
     * right after registration.
     */
    private volatile NoTouchRegion mRegion = null;
    private static final boolean DEBUG = true;

    private SMARTNoTouchRegionManager (
            ISMARTInputFilter service, View view, String packageName) {
        Log.d(TAG, "constructor: service:" + service + " view:" + view + " package:" + packageName);
        mService = service;
        mView = view;
        mPackageName = packageName;

        // The listener is added before the token check so a later attach is caught; a view that
        // already has a window token runs the attach path immediately instead.
        mView.addOnAttachStateChangeListener(mViewStateListener);
        if (mView.getWindowToken() == null) {
            
            Log.d(TAG, "constructor: window token is null - wait for the window attachment");
        } else {
            mViewStateListener.onViewAttachedToWindow(mView);
        }
    }

    /**
     * Returns null rather than throwing when the service cannot be obtained or reports no free
     * regions; a thrown lookup counts as a missing service.
     */
    public static SMARTNoTouchRegionManager create(Context context, View view) {

        
        ISMARTInputFilter service = null;
        try {
            IBinder b = (IBinder) context.getSystemService("SMARTInputFilter");
            if (b != null) {
                service = ISMARTInputFilter.Stub.asInterface(b);
            }
        } catch (Exception e) {
        }

        if (service == null) {
            Log.e(TAG, "constructor: service is null");
            return null;
        }

        
        int availableRegions = 0;
        // A call that throws leaves the count at 0, so a failing service is treated like a full
        // one and no manager is built.
        try { availableRegions = service.getAvailableNoTouchRegions(); } catch (Exception e) {}
        if (availableRegions == 0) {
            Log.e(TAG, "constructor: no free regions left");
            return null;
        }

        return new SMARTNoTouchRegionManager(service, view, context.getPackageName());
    }

    /**
     * Builds a screen-space rectangle from the view's on-screen origin and its size; for a view at
     * screen (100, 200) with left 10, right 110, top 0 and bottom 50 the region is (100, 200) to
     * (200, 250).
     */
    public static NoTouchRegion getViewRegion(View view) {
        int[] viewLocation = new int[2];
        view.getLocationOnScreen(viewLocation);
        Region viewRegion = new Region(viewLocation[0],
                viewLocation[1],
                viewLocation[0] + view.getRight() - view.getLeft(),
                viewLocation[1] + view.getBottom() - view.getTop()
        );
        return new NoTouchRegion(viewRegion);
    }

    public boolean isRegionAttached() {
        return mRegionId != null;
    }

    public void setNoTouchRegion(NoTouchRegion region) {
        Log.d(TAG, "setNoTouchRegion: regionId:" + mRegionId + " region:" + region);
        // Stored before the handle check, so a region set before attachment is not lost:
        // onViewAttachedToWindow pushes it once it has registered.
        mRegion = region;
        if (mRegionId == null) {
            Log.e(TAG, "setNoTouchRegion: regionId is null");
            return;
        }
        updateNoTouchRegion();
    }

    private void updateNoTouchRegion() {
        if (mRegion == null || mRegionId == null) {
            return;
        }
        try {
            mService.updateNoTouchRegion(mRegionId, mRegion);
        } catch (Exception e) {
            Log.d(TAG,"updateNoTouchRegion: exception: ", e);
        }
    }

    public void destroy() {
        // Removing the listener first stops a later window detach from calling the service again;
        // the detach path then frees any handle held now.
        mView.removeOnAttachStateChangeListener(mViewStateListener);
        mViewStateListener.onViewDetachedFromWindow(mView);
    }

    private final class ViewStateChangeListener implements View.OnAttachStateChangeListener {

        @Override
        public void onViewAttachedToWindow(View view) {
            Log.d(TAG, "onViewAttachedToWindow: view:" + view +
                    " regionId:" + mRegionId);

            // Guards against registering a second handle for the same manager, for example when
            // the constructor already ran this path.
            if (mRegionId != null) {
                Log.e(TAG, "onViewAttachedToWindow: region is already registered");
                return;
            }

            try {
                // If this call throws, the handle stays null and the update below returns without
                // contacting the service.
                mRegionId = mService.addNoTouchRegion(view.getWindowToken(), mPackageName);
            } catch (Exception e) {
                Log.d(TAG, "addNoTouchRegion exception: ", e);
            }

            updateNoTouchRegion();
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            Log.d(TAG, "onViewDetachedFromWindow: view:" + view + " regionId:" + mRegionId);
            if (mRegionId == null) {
                Log.e(TAG, "onViewDetachedFromWindow: region is not registered");
                return;
            }
            try {
                mService.removeNoTouchRegion(mRegionId);
            } catch (Exception e) {
                Log.d(TAG, "onViewDetachedFromWindow: exception: ", e);
            } finally {
                // Cleared in finally so the manager counts as unregistered even when removal
                // fails, letting a later attach register again.
                mRegionId = null;
            }
        }
    }
}
