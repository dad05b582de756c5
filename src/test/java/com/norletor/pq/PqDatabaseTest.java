/*
 * Checks the PqDatabase model and its parts. Databases, controls and gamma tables round-trip
 * through JSON and Parcel, and both paths check the version. clone copies deeply, and isSane
 * enforces consistency rules. Gamma tables are computed or explicit, and colours convert to
 * chromaticity and light level. database extends createTestDatabase with a computed gamma table
 * and an explicit one. assertSameGammas compares two databases' gamma tables index by index, on
 * both the gamma value and every table entry.
 */
package com.norletor.pq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PqDatabaseTest {
    /** The test database plus a computed (gamma 2.2) and an explicit gamma table. */
    private static PqDatabase database() {
        // Indices 1 and 2 join the built-in table at index 0; the explicit table lists only three
        // entries.
        return PqDatabase.createTestDatabase()
                .addGammaTable(new PqGammaTable(2.2).setIndex(1))
                .addGammaTable(new PqGammaTable(new int[] {0, 10, 8191}).setIndex(2));
    }

    private static void assertSameGammas(PqDatabase expected, PqDatabase actual) {
        // The two index sets must match before the tables under each index are compared.
        assertEquals(expected.getGammaTables(), actual.getGammaTables());
        for (int index : expected.getGammaTables()) {
            // Delta 0: the gamma double must come through exactly.
            assertEquals(expected.getGammaTable(index).getGamma(), actual.getGammaTable(index).getGamma(), 0);
            assertArrayEquals(expected.getGammaTable(index).getTable(), actual.getGammaTable(index).getTable());
        }
    }

    @Test
    public void jsonRoundTripKeepsControlsPresetsColoursAndGammas() throws JSONException {
        final PqDatabase db = database();
        // Serializes to text and parses again, so nothing is shared with the original object.
        final PqDatabase back = new PqDatabase(new JSONObject(db.writeToJSON().toString()));
        assertEquals(db, back);
        assertEquals(db.getPreset(1).getColor("White"), back.getPreset(1).getColor("white"));
        assertSameGammas(db, back);
    }

    @Test
    public void jsonVersionAndRequiredParts() throws JSONException {
        final JSONObject json = database().writeToJSON();
        json.remove("$version");
        // With no version the JSON still loads, and the id reads TEST.
        assertEquals("TEST", new PqDatabase(json).getId());
        json.put("$version", PqDatabase.DATABASE_VERSION + 1);
        // A version above DATABASE_VERSION is refused with UnsupportedOperationException rather
        // than a JSON error.
        assertThrows(UnsupportedOperationException.class, () -> new PqDatabase(json));
        json.remove("$version");
        json.remove("presets");
        // Presets are required: without them the constructor throws JSONException.
        assertThrows(JSONException.class, () -> new PqDatabase(json));
        // A gamma table object with only an index, neither gamma nor table, fails to parse.
        assertThrows(JSONException.class, () -> new PqGammaTable(new JSONObject("{\"index\":3}")));
    }

    @Test
    public void controlWindowAndHiddenSurviveJsonAndParcel() throws JSONException {
        // The window 100 to 400 lies inside min 0 to max 511, the control is hidden, and no
        // current value is given.
        final PqControlInfo control = new PqControlInfo(new JSONObject(
                "{\"control\":\"contrast\",\"min\":0,\"max\":511,\"default\":256,\"lower\":100,\"upper\":400,\"hidden\":true}"));
        final PqControlInfo fromJson = new PqControlInfo(control.writeToJSON());
        final Parcel parcel = Parcel.obtain();
        control.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final PqControlInfo fromParcel = PqControlInfo.CREATOR.createFromParcel(parcel);
        // Both copies must keep the window and the hidden flag, and the value stays
        // CONTROL_NOT_SET since none was given.
        for (PqControlInfo c : new PqControlInfo[] {fromJson, fromParcel}) {
            assertEquals(control, c);
            assertEquals(100, c.getLower());
            assertEquals(400, c.getUpper());
            assertTrue(c.isHidden());
            assertEquals(PqControlInfo.CONTROL_NOT_SET, c.getValue());
        }
    }

    @Test
    public void parcelRoundTripAndVersionCheck() {
        final PqDatabase db = database();
        final Parcel parcel = Parcel.obtain();
        db.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final PqDatabase back = PqDatabase.CREATOR.createFromParcel(parcel);
        assertEquals(db, back);
        assertSameGammas(db, back);

        final Parcel bad = Parcel.obtain();
        // Only a version int is written; a value above DATABASE_VERSION is refused with
        // UnsupportedOperationException.
        bad.writeInt(PqDatabase.DATABASE_VERSION + 1);
        bad.setDataPosition(0);
        assertThrows(UnsupportedOperationException.class, () -> PqDatabase.CREATOR.createFromParcel(bad));

        // The framework finds the CREATOR by reflection when a gamma table travels on its own.
        final Parcel single = Parcel.obtain();
        single.writeParcelable(new PqGammaTable(2.2), 0);
        single.setDataPosition(0);
        // readParcelable with a class argument finds PqGammaTable.CREATOR by reflection and
        // rebuilds the table with gamma 2.2.
        assertEquals(2.2, single.readParcelable(PqGammaTable.class.getClassLoader(), PqGammaTable.class).getGamma(), 0);
    }

    @Test
    public void testDatabaseIsSaneAndClonesApart() {
        final PqDatabase db = database();
        assertTrue(db.isSane());
        final PqDatabase copy = db.clone();
        assertEquals(db, copy);
        assertSameGammas(db, copy);
        // Controls are copied deeply: changing the copy's contrast leaves the original unset and
        // makes the two unequal.
        copy.getControl(PqControl.CONTRAST).setValue(300);
        assertEquals(PqControlInfo.CONTROL_NOT_SET, db.getControl(PqControl.CONTRAST).getValue());
        assertNotEquals(db, copy);
        // Lookups: controls by key or index, presets by index, gamma 0 is the built-in default.
        assertSame(db.getControl(PqControl.BRIGHTNESS), db.getControl(PqControl.withKey("Brightness")));
        assertEquals(PqControl.ABC, PqControl.withIndex(10));
        // Index 10 is ABC, and no control has index 12, so withIndex gives null.
        assertNull(PqControl.withIndex(12));
        assertEquals(3, db.getPreset(3).getIndex());
        assertSame(PqGammaTable.DEFAULT, db.getGammaTable(0));
        // CONTROL_NOT_SET used as a gamma index finds no table.
        assertNull(db.getGammaTable(PqControlInfo.CONTROL_NOT_SET));
        // Preset 4 sets lightness to 256 + 64; brightness is unset there and reads as
        // Integer.MIN_VALUE.
        assertEquals(256 + 64, db.getPreset(4).getControlValue(PqControl.LIGHTNESS));
        assertEquals(Integer.MIN_VALUE, db.getPreset(4).getControlValue(PqControl.BRIGHTNESS));
    }

    @Test
    public void isSaneRules() {
        PqDatabase db = PqDatabase.createTestDatabase();
        // Each case starts from a fresh test database, so only one change is judged at a time.
        db.addControl(new PqControlInfo(PqControl.BRIGHTNESS, 0, 255));
        assertFalse(db.isSane());
        db = PqDatabase.createTestDatabase();
        db.addPreset(new PqPresetInfo(6, 6500, 300, 4000));
        assertFalse("PRESET must span every preset", db.isSane());
        db = PqDatabase.createTestDatabase();
        db.getPresets().retainAll(java.util.Collections.singleton(1));
        // Only preset 1 remains, with a PRESET control spanning just 1 to 1.
        db.addControl(new PqControlInfo(PqControl.PRESET, 1, 1));
        assertFalse("at least two presets", db.isSane());
        db = PqDatabase.createTestDatabase();
        // The setters chain, so lower, upper and value go in one statement; 401 is one above
        // upper.
        db.getControl(PqControl.RED).setLower(100).setUpper(400).setValue(401);
        assertFalse("value outside lower..upper", db.isSane());
        // 400 equals upper and passes, so the window includes its ends.
        db.getControl(PqControl.RED).setValue(400);
        assertTrue(db.isSane());
        // Upper 99 drops below lower 100.
        db.getControl(PqControl.RED).setUpper(99);
        assertFalse("lower above upper", db.isSane());
    }

    @Test
    public void gammaTablesClampGammaAndKeepExplicitEntries() {
        final int[] linear = PqGammaTable.DEFAULT.getTable();
        assertEquals(PqGammaTable.TABLE_SIZE, linear.length);
        // The default is the linear table: entry 511 is 4091 and entry 1023 is 8191.
        assertEquals(4091, linear[511]);
        assertEquals(8191, linear[1023]);
        // Gamma 2.0 bends the curve down: entry 511 is 2043 against the linear 4091.
        assertEquals(2043, new PqGammaTable(2.0).getTable()[511]);
        // Gamma 9.0 builds the same table as 4.0, and 0.0 the same as 0.1, so gammas beyond those
        // ends are clamped.
        assertArrayEquals(new PqGammaTable(4.0).getTable(), new PqGammaTable(9.0).getTable());
        assertArrayEquals(new PqGammaTable(0.1).getTable(), new PqGammaTable(0.0).getTable());
        // An infinite gamma gives the linear table rather than a clamped curve.
        assertArrayEquals(linear, new PqGammaTable(Double.POSITIVE_INFINITY).getTable());
        assertFalse(PqGammaTable.DEFAULT.hasExplicitTable());

        // An explicit table of 2000 entries comes out at TABLE_SIZE entries.
        assertEquals(PqGammaTable.TABLE_SIZE, new PqGammaTable(new int[2000]).getTable().length);
        // Two explicit entries with gamma 1.0: entries 0 and 1 are kept and every later entry
        // comes from the linear curve.
        final PqGammaTable extended = new PqGammaTable(new PqGammaTable(new int[] {5, 6}), 1.0);
        assertTrue(extended.hasExplicitTable());
        assertEquals(5, extended.getTable()[0]);
        assertEquals(6, extended.getTable()[1]);
        assertEquals(linear[2], extended.getTable()[2]);
        assertEquals(linear[1023], extended.getTable()[1023]);
        final PqGammaTable copy = extended.clone();
        // clone copies the entry array, so writing into the copy leaves the original's 5.
        copy.getTable()[0] = 7;
        assertEquals(5, extended.getTable()[0]);
    }

    @Test
    public void coloursConvertToChromaticityAndCctRanges() throws JSONException {
        // x and y come out as the sRGB red primary's chromaticity, and L is red's luminance share
        // times the given 300.
        final PqColor red = new PqColor("red", 0xff0000, 300);
        assertEquals(0.6400, red.getX(), 0.0001);
        assertEquals(0.3300, red.getY(), 0.0001);
        // 0.2126729 is the sRGB luminance weight of pure red.
        assertEquals(0.2126729 * 300, red.getL(), 0.0001);
        final PqColor white = PqColor.getStandardColor("WHITE");
        // 0.3127 and 0.3290 are the D65 white point, the sRGB white.
        assertEquals(0.3127, white.getX(), 0.0001);
        assertEquals(0.3290, white.getY(), 0.0001);
        final PqColor black = new PqColor("black", 0);
        // Black has X + Y + Z of zero; x, y and L all come out 0 rather than NaN, which delta 0
        // would reject.
        assertEquals(0.0, black.getX() + black.getY() + black.getL(), 0);
        assertEquals(new PqColor("navy", 0x000080), new PqColor(PqColor.getStandardColor("navy").writeToJSON()));
        final PqColor opaque = new PqColor("opaque", 0xff123456);
        // A colour with its top byte set still round-trips equal through JSON.
        assertEquals(opaque, new PqColor(opaque.writeToJSON()));
        // The test presets' colours: no offsets keep sRGB, preset 1 darkens and tints.
        final PqDatabase db = PqDatabase.createTestDatabase();
        assertEquals(0x777777, db.getPreset(3).getColor("50%").getColor());
        // Preset 3 gives red a light level of 350, so its L is 350 times red's luminance weight.
        assertEquals(350 * 0.2126729, db.getPreset(3).getColor("red").getL(), 0.0001);
        assertNotEquals(0x777777, db.getPreset(1).getColor("50%").getColor());
        // A negative lightness darkens: preset 1's white is a darker, warmer white, not black.
        assertEquals(0xf7f2de, db.getPreset(1).getColor("white").getColor());

        // Pairs of CCT and expected range, checked at and one below each boundary: 6000, 7500,
        // 9000 and 10250.
        final int[][] bands = {{5999, -2}, {6000, -1}, {7499, -1}, {7500, 0}, {8999, 0},
                {9000, 1}, {10249, 1}, {10250, 2}};
        for (int[] band : bands) {
            assertEquals("cct " + band[0], band[1], PqPresetInfo.getCctRange(band[0]));
        }
    }
}
