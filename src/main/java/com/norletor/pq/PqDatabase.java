/*
 * Holds a display-tuning database: control infos keyed by control, presets and gamma tables keyed
 * by integer index, plus an optional string id. It is filled from JSON, from a Parcel, or by
 * createTestDatabase. createTestDatabase builds synthetic controls and five presets whose colours
 * are derived by applyColorCorrection. Both read paths clear all three maps and refill them
 * through the add methods, so a later entry with the same key replaces an earlier one. Both
 * serialized forms begin with a version that must equal DATABASE_VERSION, or reading throws
 * UnsupportedOperationException. isSane checks the brightness and preset control ranges and then
 * every control.
 */
package com.norletor.pq;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a set of parameters for tuning the display driver.
 *
 * <p>The {@code PqControlInfo} objects could be thought of as being analogous to a table in a
 * database (with {@link PqControl} enum based primary key) that describes what the best control
 * values, if any, and their min/max range are.
 *
 * <p>While the {@link PqPresetInfo} objects could be thought of as being additional tables (with an
 * integer primary key) that defines control values, color calibration values and gamma table index.
 *
 * <p>The {@link PqGammaTable} objects could be thought of as objects that also have a foreign key
 * to this database.
 */
public class PqDatabase implements Parcelable, Cloneable {
  /**
   * Written first in both JSON and Parcel form and checked before anything else is read.
   */
  public static final int DATABASE_VERSION = 1;
  public static final String TEST_DATABASE_ID = "TEST";

  /**
   * Null means "no id". setId and readFromParcel both turn an empty string into null.
   */
  private String mId;
  private final HashMap<PqControl, PqControlInfo> mControls = new HashMap<>();
  private final HashMap<Integer, PqPresetInfo> mPresets = new HashMap<>();
  private final HashMap<Integer, PqGammaTable> mGammaTables = new HashMap<>();

  // -------------------------------------------------------------------------
  // |                             Factory Methods                           |
  // -------------------------------------------------------------------------
  public PqDatabase(JSONObject obj) throws JSONException {
    readFromJSON(obj);
  }

  public PqDatabase() {}

  private PqDatabase(Parcel in) {
    readFromParcel(in);
  }

  /**
   * Decodes each 8-bit sRGB channel to linear light, adds the lightness term and the channel's own
   * offset, re-encodes, rounds to 0..255 and clamps. For example, black with a red offset of 0.125
   * stays 0.125 in linear terms; re-encoding gives 1.055 * 0.125^(1/2.4) - 0.055 ≈ 0.389, so the
   * red channel becomes 99.
   */
  private static PqColor applyColorCorrection(
      PqColor color, double luminance, double lightness, double r, double g, double b) {
    // Red is taken from bits 16-23, green from 8-15 and blue from 0-7; higher bits are ignored.
    int c = color.getColor();
    double red = ((c >> 16) & 0xff) / 255.0;
    double green = ((c >> 8) & 0xff) / 255.0;
    double blue = (c & 0xff) / 255.0;

    // Decompress values to linear scale
    red = (red <= 0.04045) ? red / 12.92 : Math.pow((red + 0.055) / 1.055, 2.4);
    green = (green <= 0.04045) ? green / 12.92 : Math.pow((green + 0.055) / 1.055, 2.4);
    blue = (blue <= 0.04045) ? blue / 12.92 : Math.pow((blue + 0.055) / 1.055, 2.4);

    // Apply color calibration values
    red += lightness + r;
    // A negative sum falls into the linear branch of the re-encoding below and comes out negative,
    // so it ends up as 0 after clamping.
    green += lightness + g;
    blue += lightness + b;

    // Recompress values to sRGB scale
    red = (red <= 0.0031308) ? red * 12.92 : 1.055 * Math.pow(red, 1 / 2.4) - 0.055;
    green = (green <= 0.0031308) ? green * 12.92 : 1.055 * Math.pow(green, 1 / 2.4) - 0.055;
    blue = (blue <= 0.0031308) ? blue * 12.92 : 1.055 * Math.pow(blue, 1 / 2.4) - 0.055;

    // Create RGB value
    int rint = (int)Math.round(red * 255.0);
    int gint = (int)Math.round(green * 255.0);
    int bint = (int)Math.round(blue * 255.0);

    // Handle out of bounds values
    rint = Math.max(0, Math.min(255, rint));
    gint = Math.max(0, Math.min(255, gint));
    bint = Math.max(0, Math.min(255, bint));

    // The packed result has only the low 24 bits set. The caller's luminance replaces whatever
    // luminance the input colour carried.
    return new PqColor(color.getName(), rint << 16 | gint << 8 | bint, luminance);
  }

  private static PqPresetInfo addTestPresetColors(
      PqPresetInfo preset, double lightness, double r, double g, double b) {
    // Adds one corrected copy of every standard colour, each tagged with this preset's luminance.
    for (PqColor color : PqColor.STANDARD_COLORS) {
      preset.addColor(applyColorCorrection(color, preset.getLuminance(), lightness, r, g, b));
    }
    return preset;
  }

  /**
   * Control values are stored around 256, the midpoint of 0..511. An offset of 0 becomes 256 and
   * -256 becomes 0. The colour lightness is (|lightness|/512)^2.4 with the offset's sign, so 128
   * gives 0.25^2.4 ≈ 0.036, -128 gives -0.036, and a channel offset of 32 gives 0.125.
   */
  private static PqPresetInfo addTestPresetInfo(
      PqPresetInfo preset, int lightness, int r, int g, int b) {
    preset.setControlValue(PqControl.SATURATION, 256);
    preset.setControlValue(PqControl.CONTRAST, 256);
    preset.setControlValue(PqControl.LIGHTNESS, lightness + 256);
    preset.setControlValue(PqControl.RED, r + 256);
    preset.setControlValue(PqControl.GREEN, g + 256);
    preset.setControlValue(PqControl.BLUE, b + 256);
    // Gamma 0 makes getGammaTable return the built-in PqGammaTable.DEFAULT.
    preset.setControlValue(PqControl.GAMMA, 0);
    return addTestPresetColors(
        preset, Math.signum(lightness) * Math.pow(Math.abs(lightness) / 512.0, 2.4),
        r / 256.0, g / 256.0, b / 256.0);
  }

  /**
   * The PRESET control's range 1..5 matches the five presets added below, and brightness is
   * exactly 0..100. No control has a value set, so the result passes isSane.
   */
  public static PqDatabase createTestDatabase() {
    PqDatabase db = new PqDatabase();

    // Database info
    db.setId(TEST_DATABASE_ID);

    // Controls
    db.addControl(new PqControlInfo(PqControl.BRIGHTNESS, 0, 100).setDefaultValue(60));
    db.addControl(new PqControlInfo(PqControl.PRESET, 1, 5).setDefaultValue(3));
    db.addControl(new PqControlInfo(PqControl.LIGHTNESS, 0, 511).setDefaultValue(256));
    db.addControl(new PqControlInfo(PqControl.SATURATION, 0, 511).setDefaultValue(256));
    db.addControl(new PqControlInfo(PqControl.CONTRAST, 0, 511).setDefaultValue(256));
    db.addControl(new PqControlInfo(PqControl.RED, 0, 511).setDefaultValue(256));
    db.addControl(new PqControlInfo(PqControl.GREEN, 0, 511).setDefaultValue(256));
    db.addControl(new PqControlInfo(PqControl.BLUE, 0, 511).setDefaultValue(256));
    db.addControl(new PqControlInfo(PqControl.GAMMA, 0, 0).setDefaultValue(0));
    db.addControl(new PqControlInfo(PqControl.ABC, 0, 1).setDefaultValue(0));

    // Presets
    db.addPreset(addTestPresetInfo(new PqPresetInfo(1, 5000, 250, 3500), -256, 30, 20, -20));
    db.addPreset(addTestPresetInfo(new PqPresetInfo(2, 6500, 300, 4000), -128, 20, 10, 0));
    db.addPreset(addTestPresetInfo(new PqPresetInfo(3, 8000, 350, 4500), 0, 0, 0, 0));
    db.addPreset(addTestPresetInfo(new PqPresetInfo(4, 9500, 400, 5000), 64, 0, 0, 0));
    db.addPreset(addTestPresetInfo(new PqPresetInfo(5, 11000, 4000, 5000), 128, 32, 32, 32));

    return db;
  }

  @Override
  public PqDatabase clone() {
    // Each control, preset and gamma table is copied through its own clone(), so entries in the
    // copy are separate objects from those in this database.
    PqDatabase db = new PqDatabase();

    db.mId = mId;
    for (PqControlInfo ci : mControls.values()) {
      db.mControls.put(ci.getControl(), ci.clone());
    }
    for (PqPresetInfo pi : mPresets.values()) {
      db.mPresets.put(pi.getIndex(), pi.clone());
    }
    for (PqGammaTable gt : mGammaTables.values()) {
      db.mGammaTables.put(gt.getIndex(), gt.clone());
    }

    return db;
  }

  // -------------------------------------------------------------------------
  // |                         JSON Serialization Methods                    |
  // -------------------------------------------------------------------------

  public PqDatabase readFromJSON(JSONObject obj) throws JSONException {
    // A missing "$version" is treated as the current version rather than rejected.
    int version = obj.optInt("$version", DATABASE_VERSION);
    if (version != DATABASE_VERSION) {
      throw new UnsupportedOperationException(
          String.format(
              Locale.ROOT,
              "Unsupported database version: %d, expected: %d",
              version,
              DATABASE_VERSION));
    }

    mId = obj.optString("$id", null);

    // All maps are emptied before parsing. A JSONException partway through leaves them partly
    // filled.
    mControls.clear();
    mPresets.clear();
    mGammaTables.clear();
    // "controls" and "presets" are required, because getJSONArray throws when they are absent;
    // "gammas" is optional.
    JSONArray controls = obj.getJSONArray("controls");
    int len = controls.length();
    for (int i = 0; i < len; ++i) {
      addControl(new PqControlInfo(controls.getJSONObject(i)));
    }
    JSONArray presets = obj.getJSONArray("presets");
    len = presets.length();
    for (int i = 0; i < len; ++i) {
      addPreset(new PqPresetInfo(presets.getJSONObject(i)));
    }
    // parse gammas if it exists
    JSONArray gammas = obj.optJSONArray("gammas");
    if (gammas != null) {
      len = gammas.length();
      for (int i = 0; i < len; ++i) {
        addGammaTable(new PqGammaTable(gammas.getJSONObject(i)));
      }
    }

    return this;
  }

  public JSONObject writeToJSON(JSONObject obj) throws JSONException {
    obj.put("$version", DATABASE_VERSION);
    if (mId != null) {
      obj.put("$id", mId);
    }
    JSONArray controlsJson = new JSONArray();
    // Array order follows HashMap iteration, not insertion or index order.
    for (PqControlInfo ci : mControls.values()) {
      controlsJson.put(ci.writeToJSON());
    }
    obj.put("controls", controlsJson);
    JSONArray presetsJson = new JSONArray();
    for (PqPresetInfo pi : mPresets.values()) {
      presetsJson.put(pi.writeToJSON());
    }
    obj.put("presets", presetsJson);
    // "gammas" is always written, as an empty array when there are no tables.
    JSONArray gammasJson = new JSONArray();
    for (PqGammaTable gt : mGammaTables.values()) {
      gammasJson.put(gt.writeToJSON());
    }
    obj.put("gammas", gammasJson);
    return obj;
  }

  public String getId() {
    return mId;
  }

  public PqDatabase setId(String id) {
    if (id == null || id.isEmpty()) {
      mId = null;
    } else {
      mId = id;
    }
    return this;
  }

  /**
   * Returns the map's live key set, so removing a key from it also removes the table.
   */
  public Set<Integer> getGammaTables() {
    return mGammaTables.keySet();
  }

  /**
   * The sentinel gives null. Index 0 always gives PqGammaTable.DEFAULT without a lookup, so a
   * table stored under 0 is never returned here. Any other unknown index gives null.
   */
  public PqGammaTable getGammaTable(int gammaIndex) {
    if (gammaIndex == PqControlInfo.CONTROL_NOT_SET) {
      return null;
    }
    if (gammaIndex == 0) {
      return PqGammaTable.DEFAULT;
    }
    return mGammaTables.get(gammaIndex);
  }

  public PqDatabase setGammaTable(PqGammaTable table) {
    mGammaTables.put(table.getIndex(), table);
    return this;
  }

  public JSONObject writeToJSON() throws JSONException {
    return writeToJSON(new JSONObject());
  }

  // -------------------------------------------------------------------------
  // |                           DATA ACCESS METHODS                         |
  // -------------------------------------------------------------------------

  public Set<PqControl> getAvailableControls() {
    return mControls.keySet();
  }

  /**
   * Returns a new list, so changing it does not change the database; its order is unspecified.
   */
  public List<PqControlInfo> getControls() {
    return new ArrayList<>(mControls.values());
  }

  public PqControlInfo getControl(PqControl control) {
    return mControls.get(control);
  }

  public Set<Integer> getPresets() {
    return mPresets.keySet();
  }

  public PqPresetInfo getPreset(int index) {
    return mPresets.get(index);
  }

  public PqDatabase addPreset(PqPresetInfo preset) {
    mPresets.put(preset.getIndex(), preset);
    return this;
  }

  public PqDatabase addGammaTable(PqGammaTable gammaTab) {
    mGammaTables.put(gammaTab.getIndex(), gammaTab);
    return this;
  }

  public PqDatabase addControl(PqControlInfo control) {
    mControls.put(control.getControl(), control);
    return this;
  }

  // -------------------------------------------------------------------------
  // |                             Parcel Support                            |
  // -------------------------------------------------------------------------

  public PqDatabase readFromParcel(Parcel in) {
    int version = in.readInt();
    if (version != DATABASE_VERSION) {
      throw new UnsupportedOperationException(
          String.format(
              Locale.ROOT,
              "Database version mismatch: expected version: %d, got: %d",
              DATABASE_VERSION,
              version));
    }
    // writeToParcel sends a null id as "", which is turned back into null here.
    mId = in.readString();
    if (mId != null && mId.isEmpty()) {
      mId = null;
    }
    mControls.clear();
    mPresets.clear();
    mGammaTables.clear();
    int i;
    // Each section is preceded by its count. Controls and presets are read back to back with no
    // per-item marker, while gamma tables use the typed-object form written by writeToParcel.
    int len = in.readInt();
    for (i = 0; i < len; ++i) {
      addControl(PqControlInfo.CREATOR.createFromParcel(in));
    }
    len = in.readInt();
    for (i = 0; i < len; ++i) {
      addPreset(PqPresetInfo.CREATOR.createFromParcel(in));
    }
    len = in.readInt();
    for (i = 0; i < len; ++i) {
      addGammaTable(in.readTypedObject(PqGammaTable.CREATOR));
    }
    return this;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeInt(DATABASE_VERSION);
    // Sends "" for a null id; readFromParcel maps it back to null.
    parcel.writeString(mId != null ? mId : "");
    parcel.writeInt(mControls.size());
    for (PqControlInfo ci : mControls.values()) {
      ci.writeToParcel(parcel, i);
    }
    parcel.writeInt(mPresets.size());
    for (PqPresetInfo pi : mPresets.values()) {
      pi.writeToParcel(parcel, i);
    }
    parcel.writeInt(mGammaTables.size());
    for (PqGammaTable gt : mGammaTables.values()) {
      // writeTypedObject writes a presence marker before the table, which readTypedObject in
      // readFromParcel expects.
      parcel.writeTypedObject(gt, 0);
    }
  }

  public static final Parcelable.Creator<PqDatabase> CREATOR =
      new Parcelable.Creator<PqDatabase>() {

        @Override
        public PqDatabase createFromParcel(Parcel in) {
          return new PqDatabase(in);
        }

        @Override
        public PqDatabase[] newArray(int size) {
          return new PqDatabase[size];
        }
      };

  /**
   * Depends only on the id. equals requires equal ids, so equal databases always get equal hashes.
   */
  @Override
  public int hashCode() {
    // Presumably, ID is unique so we can rely on that.
    return mId != null ? mId.hashCode() : 0;
  }

  @Override
  public String toString() {
    return mId == null ? super.toString() : mId;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof PqDatabase) {
      PqDatabase db = (PqDatabase) o;
      // Passes only when both ids are null or both are non-null; the next check then compares the
      // non-null case by value.
      if ((mId == null && db.mId != null) || (mId != null && db.mId == null)) {
        return false;
      }
      if (mId != null && !mId.equals(db.mId)) {
        return false;
      }
      // The first loop requires every own control to have an equal counterpart, and the second
      // rejects extra keys in the other database. Together they demand identical key sets with
      // equal infos. Presets are checked the same way below.
      for (Map.Entry<PqControl, PqControlInfo> op : mControls.entrySet()) {
        if (!(db.mControls.containsKey(op.getKey())
            && op.getValue().equals(db.mControls.get(op.getKey())))) {
          return false;
        }
      }
      for (Map.Entry<PqControl, PqControlInfo> op : db.mControls.entrySet()) {
        if (!mControls.containsKey(op.getKey())) {
          return false;
        }
      }
      for (Map.Entry<Integer, PqPresetInfo> op : mPresets.entrySet()) {
        if (!(db.mPresets.containsKey(op.getKey())
            && op.getValue().equals(db.mPresets.get(op.getKey())))) {
          return false;
        }
      }
      for (Map.Entry<Integer, PqPresetInfo> op : db.mPresets.entrySet()) {
        if (!mPresets.containsKey(op.getKey())) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Brightness must span exactly 0..100, and there must be at least two presets. The PRESET
   * control must run from 1 to the preset count; for example, five presets need 1..5. Every
   * control must also pass its own isSane.
   */
  public boolean isSane() {
    PqControlInfo brightness = getControl(PqControl.BRIGHTNESS);
    if (brightness == null || brightness.getMin() != 0 || brightness.getMax() != 100) {
      return false;
    }
    int presetCount = getPresets().size();
    if (presetCount < 2) {
      return false;
    }
    PqControlInfo active = getControl(PqControl.PRESET);
    if (active == null || active.getMin() != 1 || active.getMax() != presetCount) {
      return false;
    }
    for (PqControlInfo control : getControls()) {
      if (!control.isSane()) {
        return false;
      }
    }
    return true;
  }
}
