/*
 * Runs CCREngine.init under Robolectric and checks four things: the codes it returns, the code it
 * leaves in CommonUtil.code, the lines it writes to the support log, and how the device id is kept
 * in the "CCREngnie" preferences. The tests share the application, its TelephonyManager and those
 * preferences through the fields. setUp runs before each test, so every test starts with the same
 * readable phone id.
 */
package com.pelrofen.ccrengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;

import com.pelrofen.ccrengine.bigkey.AppkeySDK;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence check at init: the engine stand-in refuses every key, the licence server's name
 * does not resolve here. Also the support log init writes and the device id it keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    static final String IMEI = "359881030314356";
    static final String ZEROS = "000000000000000";
    private final Application app = RuntimeEnvironment.getApplication();
    private final TelephonyManager phone = app.getSystemService(TelephonyManager.class);
    /**
     * Same preferences file that the engine and CommonUtil both write DEVICEID into; mode 0 is
     * private.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("CCREngnie", 0);

    @Before
    public void setUp() {
        // Granted so the shadow TelephonyManager lets the device id be read; the id tests depend
        // on seeing IMEI.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(phone).setDeviceId(IMEI);
    }

    @Test
    public void initRefusesEveryKeyAndWritesTheSupportLog() throws Exception {
        // Gives the package exactly one known signature, so the log's Sig: line has a fixed value
        // to compare against.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("acme".getBytes())};
        File log = new File(CommonUtil.DIR_LOG_RESULT, "AcmeLog.txt");
        // Removed first, so no log left over from an earlier run can satisfy the contains checks
        // below.
        log.delete();
        CCREngine engine = new CCREngine();
        // A null key is refused with the same code as a malformed one.
        assertEquals(AppkeySDK.ERROR_APP_KEY, engine.init(app, null));
        // last '-' at 26: the engine's own check
        assertEquals(AppkeySDK.ERROR_APP_KEY, engine.init(app, AppKeyHelpersTest.DASH_KEY));
        // init also stores its result in the static CommonUtil.code, not only in its return value.
        assertEquals(AppkeySDK.ERROR_APP_KEY, CommonUtil.code);
        String text = new String(Files.readAllBytes(log.toPath()));
        // md5 of the signature "acme"
        for (String line : new String[] {"Pkg:com.pelrofen.ccrengine", "Sig:53BCE4F1DFA0FE8E7CA126F91B35D3A6",
                "Appkey:" + AppKeyHelpersTest.DASH_KEY, "ExpireDate:20271231", "init code:102", "init msg:AppKEY错误"}) {
            // as FileWriter wrote it, in the default charset
            assertTrue(line, text.contains(new String(line.getBytes()) + "\n"));
        }
        // any other key: the licence server
        assertEquals(AppkeySDK.INTERNET_ERROR, engine.init(app, AppKeyHelpersTest.PLAIN_KEY));
        assertEquals(AppkeySDK.INTERNET_ERROR, CommonUtil.code);
        // The log is written again on every init, so after the server-checked key it carries 204
        // where the first call had 102.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("init code:204\n"));
    }

    @Test
    public void deviceIdKeptEncryptedAndGivenBackPlain() {
        CCREngine engine = new CCREngine();
        engine.init(app, AppKeyHelpersTest.DASH_KEY);
        // After init the id is stored under DEVICEID, but neither empty nor containing the plain
        // IMEI.
        String stored = prefs.getString("DEVICEID", "");
        assertFalse(stored, stored.isEmpty() || stored.contains(IMEI));
        // Changing the phone's id afterwards shows that getDeviceId answers from the stored value,
        // not from TelephonyManager.
        shadowOf(phone).setDeviceId("866123456789012");
        assertEquals(IMEI, engine.getDeviceId(app));
        // A second engine must read back the same stored id, and its init must leave DEVICEID byte
        // for byte unchanged rather than storing the new phone id.
        CCREngine again = new CCREngine();
        again.init(app, AppKeyHelpersTest.DASH_KEY);
        assertEquals(IMEI, again.getDeviceId(app));
        assertEquals(stored, prefs.getString("DEVICEID", ""));
    }

    @Test
    public void commonUtilKeepsTheIdPlain() {
        // CommonUtil, unlike the engine, stores the id as plain text under the same key.
        assertEquals(IMEI, CommonUtil.getDeviceId(app, prefs));
        assertEquals(IMEI, prefs.getString("DEVICEID", null));
    }

    @Test
    public void idOfZerosNotTaken() {
        // An all-zero phone id must not come back from either the engine or CommonUtil; CommonUtil
        // is given a separate, empty preferences file so nothing stored earlier is used.
        shadowOf(phone).setDeviceId(ZEROS);
        CCREngine engine = new CCREngine();
        engine.init(app, AppKeyHelpersTest.DASH_KEY);
        assertNotEquals(ZEROS, engine.getDeviceId(app));
        assertNotEquals(ZEROS, CommonUtil.getDeviceId(app, app.getSharedPreferences("other", 0)));
    }
}
