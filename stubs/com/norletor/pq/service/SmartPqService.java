/*
 * Stand-in for the PQ service (com.norletor.pq.service.SmartPqService), another app on the board
 * that drives the display and is not part of this project. It keeps the control values of the
 * PqDatabase it is given in memory and answers the ISmartPqService calls, so that SmartPqManager
 * and the settings screen can run under Robolectric, where it is handed to bindService for
 * PqService.SERVICE_COMPONENT_NAME. No display is driven.
 */
package com.norletor.pq.service;

import android.os.RemoteException;

import com.norletor.pq.ISmartPqListener;
import com.norletor.pq.ISmartPqService;
import com.norletor.pq.PqControl;
import com.norletor.pq.PqControlInfo;
import com.norletor.pq.PqDatabase;
import com.norletor.pq.PqPresetInfo;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmartPqService extends ISmartPqService.Stub {
    static final int API_VERSION = 2;

    private final PqDatabase mDb;
    private final Map<PqControl, Integer> mSaved = new EnumMap<>(PqControl.class);
    private final List<ISmartPqListener> mListeners = new CopyOnWriteArrayList<>();

    /**
     * Every control of db starts at its default value, and these are also the saved values.
     */
    public SmartPqService(PqDatabase db) {
        mDb = db;
        for (PqControlInfo control : mDb.getControls()) {
            control.setValue(control.getDefaultValue());
            mSaved.put(control.getControl(), control.getValue());
        }
    }

    /**
     * The value the board would come back to after a restart: the last persisted one.
     */
    public int getSavedValue(PqControl control) {
        final Integer value = mSaved.get(control);
        return value != null ? value : PqControlInfo.CONTROL_NOT_SET;
    }

    @Override
    public int getApiVersion() {
        return API_VERSION;
    }

    @Override
    public void addListener(ISmartPqListener listener) {
        if (listener != null && find(listener) == null) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(ISmartPqListener listener) {
        if (listener != null) {
            mListeners.remove(find(listener));
        }
    }

    /** Listeners are matched by binder, as a proxy for the same listener is a new object. */
    private ISmartPqListener find(ISmartPqListener listener) {
        for (ISmartPqListener l : mListeners) {
            if (l.asBinder() == listener.asBinder()) {
                return l;
            }
        }
        return null;
    }

    @Override
    public PqDatabase getDatabase() {
        return mDb.clone();
    }

    @Override
    public List<PqControlInfo> getControls() {
        final List<PqControlInfo> controls = new ArrayList<>();
        for (PqControlInfo control : mDb.getControls()) {
            controls.add(control.clone());
        }
        return controls;
    }

    @Override
    public int getControlValue(int controlId) {
        final PqControlInfo info = mDb.getControl(PqControl.withIndex(controlId));
        return info != null ? info.getValue() : PqControlInfo.CONTROL_NOT_SET;
    }

    /**
     * Returns true when the value changed. Setting PRESET also applies that preset's values.
     */
    @Override
    public boolean setControlValue(int controlId, int value) throws RemoteException {
        final PqControl control = PqControl.withIndex(controlId);
        boolean changed = change(control, value);
        if (control == PqControl.PRESET) {
            changed |= applyPreset(mDb.getPreset(value));
        }
        return changed;
    }

    /** Sets one control and tells every listener when its value changed. */
    private boolean change(PqControl control, int value) throws RemoteException {
        final PqControlInfo info = mDb.getControl(control);
        if (info == null || info.getValue() == value) {
            return false;
        }
        info.setValue(value);
        for (ISmartPqListener listener : mListeners) {
            listener.onControlValueChange(control.index(), value);
        }
        return true;
    }

    private boolean applyPreset(PqPresetInfo preset) throws RemoteException {
        boolean changed = false;
        if (preset != null) {
            for (PqControl control : preset.getControls()) {
                changed |= change(control, preset.getControlValue(control));
            }
        }
        return changed;
    }

    @Override
    public void persist() {
        for (PqControlInfo control : mDb.getControls()) {
            mSaved.put(control.getControl(), control.getValue());
        }
    }

    @Override
    public void performReset() throws RemoteException {
        for (PqControlInfo control : mDb.getControls()) {
            change(control.getControl(), control.getDefaultValue());
        }
        applyPreset(mDb.getPreset(mDb.getControl(PqControl.PRESET).getDefaultValue()));
        for (ISmartPqListener listener : mListeners) {
            listener.onSettingsReset();
        }
    }

    @Override
    public boolean isPresetActive(int presetId) {
        return getControlValue(PqControl.PRESET.index()) == presetId
                && presetValuesStand(mDb.getPreset(presetId));
    }

    @Override
    public boolean areSettingsSane() {
        return presetValuesStand(mDb.getPreset(getControlValue(PqControl.PRESET.index())));
    }

    /** True when every control the preset sets has the preset's value; false for no preset. */
    private boolean presetValuesStand(PqPresetInfo preset) {
        if (preset == null) {
            return false;
        }
        for (PqControl control : preset.getControls()) {
            if (getControlValue(control.index()) != preset.getControlValue(control)) {
                return false;
            }
        }
        return true;
    }

    /** Puts back the current preset's controls that differ; true when any changed. */
    @Override
    public boolean sanitize() throws RemoteException {
        return applyPreset(mDb.getPreset(getControlValue(PqControl.PRESET.index())));
    }
}
