/*
 * Checks the three app-key readers that CommonUtil and AppkeySDK both provide, using keys built
 * from a 20-character prefix. Each key then has five hex digits for the expiry date and a
 * report-type digit, and may have a dash and a vendor part. The last test runs every key through
 * both classes and requires the same answers from each, so a change to one reader must be made in
 * the other too.
 */
package com.pelrofen.ccrengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelrofen.ccrengine.bigkey.AppkeySDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app-key helpers that init rests on: expire date (5 hex digits + 20000000), vendor id
 * (ROT13 after the last dash) and report type (the digit before the dash, or the last one).
 */
@RunWith(RobolectricTestRunner.class)
public class AppKeyHelpersTest {

    static final String PREFIX = "K7Q2M9X4B1W8R3T6Y5U0";
    // 0x4237F + 20000000 = 20271231
    static final String DASH_KEY = PREFIX + "4237F" + "2" + "-Npzr";
    /**
     * With no dash there is no vendor id, and the report type is the key's last character, 1.
     */
    static final String PLAIN_KEY = PREFIX + "4237F" + "1";

    @Test
    public void keyWithDash() {
        assertEquals("20271231", CommonUtil.getExpireDate(DASH_KEY));
        assertEquals("Acme", CommonUtil.getVenodrId(DASH_KEY));
        assertEquals(2, CommonUtil.getReportType(DASH_KEY));
    }

    @Test
    public void keyWithoutDash() {
        assertEquals("20271231", CommonUtil.getExpireDate(PLAIN_KEY));
        assertNull(CommonUtil.getVenodrId(PLAIN_KEY));
        assertEquals(1, CommonUtil.getReportType(PLAIN_KEY));
    }

    @Test
    public void unparsableDateAndReportType() {
        // ZZZZZ is not hex, so the date reads "error"; the character before the dash is 'x', not a
        // digit, so the report type reads -1.
        assertEquals("error", CommonUtil.getExpireDate(PREFIX + "ZZZZZx-Npzr"));
        assertEquals(-1, CommonUtil.getReportType(PREFIX + "ZZZZZx-Npzr"));
        // below 20150000: no date
        assertNull(CommonUtil.getExpireDate(PREFIX + "00001" + "1"));
    }

    @Test
    public void appkeySdkHelpersAgree() {
        for (String key : new String[] {DASH_KEY, PLAIN_KEY, PREFIX + "ZZZZZx-Npzr", PREFIX + "00001" + "1"}) {
            assertEquals(CommonUtil.getExpireDate(key), AppkeySDK.getExpireDate(key));
            assertEquals(CommonUtil.getVenodrId(key), AppkeySDK.getVenodrId(key));
            assertEquals(CommonUtil.getReportType(key), AppkeySDK.getReportType(key));
        }
        assertEquals("Acme_Android_BankCardReco_SDK_v2.14.1.20170801", new CCREngine().getSDKVersion());
    }
}
