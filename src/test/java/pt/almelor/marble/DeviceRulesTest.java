package pt.almelor.marble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import pt.almelor.core.FileUtils;

/** The device requirements, the crash report and MarbleConfig's rules. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private String warning(long ramMb, String hardware, boolean arm64) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = ramMb * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        ShadowBuild.setHardware(hardware);
        ShadowBuild.setSupported64BitAbis(arm64 ? new String[]{"arm64-v8a"} : new String[]{"x86_64"});
        prefs.edit().remove("marble_req_shown").apply();
        ShadowAlertDialog.reset();
        DeviceCheck.warnOnce(Robolectric.buildActivity(MarbleSettingsActivity.class).setup().get(), prefs);
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void theRequirementsAreToldFromTheirThresholds() {
        assertEquals(null, warning(8192, "qcom", true));
        assertFalse(prefs.getBoolean("marble_req_shown", false));
        assertTrue(warning(6144, "kalama", true).contains("less memory than recommended"));
        assertTrue(prefs.getBoolean("marble_req_shown", false));
        assertTrue(warning(4096, "sm8550", true).contains("less memory than the minimum"));
        String noSnap = warning(8192, "exynos2200", true);
        assertTrue(noSnap.contains("It is not a Snapdragon"));
        String notArm = warning(4096, "qcom", false);
        assertTrue(notArm.endsWith("This phone is not 64-bit ARM: the game cannot run on it."));
        assertFalse(notArm.contains("less memory"));
    }

    private static ApplicationExitInfo exit(long ts, int reason, String trace) {
        ShadowActivityManager.ApplicationExitInfoBuilder b = ShadowActivityManager.ApplicationExitInfoBuilder
                .newBuilder().setTimestamp(ts).setReason(reason).setDescription("d" + ts).setProcessName("pt.almelor");
        if (trace != null) b.setTraceInputStream(new ByteArrayInputStream(trace.getBytes(StandardCharsets.ISO_8859_1)));
        return b.build();
    }

    @Test
    public void crashReportsHoldNewExitsInOrderWithTheirReadableTrace() throws Exception {
        ShadowActivityManager am = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        am.addApplicationExitInfo(exit(2000, ApplicationExitInfo.REASON_LOW_MEMORY, null));
        am.addApplicationExitInfo(exit(3000, ApplicationExitInfo.REASON_CRASH, "ab\0main thread\u0001x\nyz\0"));
        CrashReport.collect(app);
        String report = FileUtils.readString(CrashReport.getFile(app));
        assertTrue(report, report.indexOf("Description: d2000") < report.indexOf("Description: d3000"));
        assertTrue(report, report.contains("Reason: CRASH (Java) (4)\n"));
        assertTrue(report, report.contains("--- trace ---\nmain thread\nx yz\n\n"));
        CrashReport.collect(app); // nothing new
        assertEquals(report, FileUtils.readString(CrashReport.getFile(app)));

        File big = CrashReport.getFile(app);
        FileUtils.writeString(big, new String(new char[2 * 1024 * 1024]).replace('\0', 'x'));
        am.addApplicationExitInfo(exit(4000, ApplicationExitInfo.REASON_ANR, null));
        CrashReport.collect(app);
        assertTrue(FileUtils.readString(big).startsWith("=== App exit "));
        assertEquals(4000, prefs.getLong("marble_last_exit_ts", 0));
    }

    @Test
    public void marbleConfigRules() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ABCDEF0123456789");
        assertEquals("abcdef0123456789", MarbleConfig.deviceId(app));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String id = MarbleConfig.deviceId(app);
        assertEquals(32, id.length());
        assertNotEquals("9774d56d682e549c", id);
        assertEquals(id, MarbleConfig.deviceId(app));

        assertEquals("a=n;c;dinput8=n,b", MarbleConfig.forceClientDinput8("a=n; DINPUT8.dll=b ;;c"));
        assertEquals("dinput8=n,b", MarbleConfig.forceClientDinput8(null));

        assertEquals(2, MarbleConfig.imageMode(prefs));
        prefs.edit().putInt("marble_image_mode_server", 1).apply();
        assertEquals(1, MarbleConfig.imageMode(prefs));
        prefs.edit().putInt("marble_image_mode_v2", 0).apply();
        assertEquals(0, MarbleConfig.imageMode(prefs));
        prefs.edit().putInt("marble_image_mode_v2", 7).apply();
        assertEquals(2, MarbleConfig.imageMode(prefs));
    }
}
