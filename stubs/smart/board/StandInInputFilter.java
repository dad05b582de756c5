package smart.board;

import android.os.IBinder;
import android.os.ISMARTInputFilter;

import com.norletor.commonframework.input.NoTouchRegion;
import com.norletor.commonframework.input.NoTouchRegionHandle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the board's "SMARTInputFilter" system service, which runs in the board's system
 * server and drops touches in no-touch regions; not part of this project. It has a fixed number of
 * region slots, hands out a handle per registered window and keeps each handle's latest region.
 */
public class StandInInputFilter extends ISMARTInputFilter.Stub {

    private static final class Entry {
        final IBinder windowToken;
        final String packageName;
        NoTouchRegion region;

        Entry(IBinder windowToken, String packageName) {
            this.windowToken = windowToken;
            this.packageName = packageName;
        }
    }

    private final int mSlots;
    private final Map<NoTouchRegionHandle, Entry> mEntries = new HashMap<>();
    private int mNextId = 1;

    public StandInInputFilter(int slots) {
        mSlots = slots;
    }

    /** The region last set for the handle, or null if the handle is not registered or has none. */
    public NoTouchRegion getRegion(NoTouchRegionHandle handle) {
        Entry entry = mEntries.get(handle);
        return entry != null ? entry.region : null;
    }

    /** The window the handle was registered for, or null if the handle is not registered. */
    public IBinder getWindowToken(NoTouchRegionHandle handle) {
        Entry entry = mEntries.get(handle);
        return entry != null ? entry.windowToken : null;
    }

    @Override
    public int getAvailableNoTouchRegions() {
        return mSlots - mEntries.size();
    }

    @Override
    public NoTouchRegionHandle addNoTouchRegion(IBinder windowToken, String packageName) {
        if (windowToken == null || getAvailableNoTouchRegions() <= 0) {
            return null;
        }
        NoTouchRegionHandle handle = new NoTouchRegionHandle(mNextId++);
        mEntries.put(handle, new Entry(windowToken, packageName));
        return handle;
    }

    @Override
    public void updateNoTouchRegion(NoTouchRegionHandle handle, NoTouchRegion region) {
        Entry entry = mEntries.get(handle);
        if (entry != null) {
            entry.region = region;
        }
    }

    @Override
    public void removeNoTouchRegion(NoTouchRegionHandle handle) {
        mEntries.remove(handle);
    }
}
