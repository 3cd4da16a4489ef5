/*
 * Covers CommonUtil's helpers around the licence check: the message text for each init code,
 * timestamp formatting, recursive deletion and the install-time record kept for report type 2.
 * Each test uses the Robolectric application's cache dir and shared preferences.
 */
package com.pelrofen.ccrengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The messages for init codes, and the small helpers around the licence check. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void commentMsgForEachFamilyOfCodes() {
        assertEquals("初始化成功", CommonUtil.commentMsg(0));
        // the engine's own codes -1..-3 read like the server's 102, 101, 103
        assertEquals("AppKEY错误", CommonUtil.commentMsg(102));
        assertEquals("AppKEY错误", CommonUtil.commentMsg(-1));
        assertEquals("包名有误", CommonUtil.commentMsg(101));
        assertEquals("包名有误", CommonUtil.commentMsg(-2));
        assertEquals("超过时间限制", CommonUtil.commentMsg(103));
        assertEquals("超过时间限制", CommonUtil.commentMsg(-3));
        assertEquals("达到设备限制", CommonUtil.commentMsg(104));
        assertEquals("签名有误", CommonUtil.commentMsg(201));
        assertEquals("其他错误", CommonUtil.commentMsg(202));
        assertEquals("服务器错误", CommonUtil.commentMsg(203));
        assertEquals("网络错误", CommonUtil.commentMsg(204));
        assertEquals("包名/签名错误", CommonUtil.commentMsg(205));
        // A code with no message gives null rather than a fallback text.
        assertNull(CommonUtil.commentMsg(206));
    }

    @Test
    public void stampToDate() {
        TimeZone zone = TimeZone.getDefault();
        // stampToDate formats in the default time zone, so the zone is pinned to UTC and restored
        // afterwards, even on failure.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // 1500000000000 ms is 1500000000 s after the epoch, which the helper prints as
            // yyyy-MM-dd HH:mm:ss.
            assertEquals("2017-07-14 02:40:00", CommonUtil.stampToDate("1500000000000"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void deleteAllRemovesAFolderTree() throws Exception {
        File root = new File(app.getCacheDir(), "tree");
        File deep = new File(root, "a/b");
        // The tree has nested folders, an empty folder and files at two levels, so deleteAll must
        // empty each folder before it can remove it.
        assertTrue(deep.mkdirs() && new File(root, "empty").mkdir());
        assertTrue(new File(root, "x.txt").createNewFile() && new File(deep, "y.txt").createNewFile());
        CommonUtil.deleteAll(root);
        assertFalse(root.exists());
    }

    @Test
    public void reportTypeTwoStoresTheInstallTimeOnce() throws Exception {
        // The preferences file name and key are the ones reportCheck writes; mode 0 is
        // MODE_PRIVATE.
        SharedPreferences sp = app.getSharedPreferences("CCREngnie", 0);
        long before = System.currentTimeMillis();
        CommonUtil.reportCheck(app, 2, AppKeyHelpersTest.DASH_KEY, sp);
        long installed = sp.getLong("PELROFEN-SDK-INSTALL-TIME", -1);
        assertTrue(installed >= before && installed <= System.currentTimeMillis());
        // The pause makes a second write land on a later millisecond, so an overwrite would change
        // the stored value.
        Thread.sleep(5);
        CommonUtil.reportCheck(app, 2, AppKeyHelpersTest.DASH_KEY, sp);
        // The second call leaves the first install time unchanged.
        assertEquals(installed, sp.getLong("PELROFEN-SDK-INSTALL-TIME", -1));
    }
}
