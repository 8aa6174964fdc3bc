/*
 * Drives HomeActivity, started from the package's launch intent, through the first-run dialogs and
 * checks the preferences they leave behind. The first test accepts the licence, confirms the
 * intro, and then checks that a second launch shows no new dialog. Disagree ends the whole
 * process, so the second test starts another JVM that runs DisagreeRun and judges it by its exit
 * code and printed output.
 */
package app.eula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.fenrovex.cusa.meapmobile.android.activities.HomeActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The first-run gate on Home as the launcher starts it: EULA, Agree and the intro, Disagree. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {

    /** Home as the launcher starts it (the manifest's MAIN/LAUNCHER activity). */
    static HomeActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Each call builds a new HomeActivity through setup, so two calls stand for two app starts
        // that share the same preferences.
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void firstStartShowsEulaAgreeStoresItAndShowsIntroOnceSecondStartShowsNeither() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        launch();
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        assertTrue(shadowOf(eula).getMessage().toString().startsWith("Licence agreement"));
        // The licence can't be dismissed with Back or an outside tap, so only its buttons decide
        // what happens.
        assertFalse(shadowOf(eula).isCancelable());

        click(eula, DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("EULA_ACCEPTED", false));
        AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(intro != eula && intro.isShowing());
        assertTrue(shadowOf(intro).getMessage().toString().startsWith("Welcome!"));
        click(intro, DialogInterface.BUTTON_POSITIVE);
        assertFalse(prefs.getBoolean("APPLICATION_FIRST_RUN", true));

        // Counting the shown dialogs before and after the second launch proves that launch added
        // none, whichever dialog happens to be latest.
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Disagree ends the process (System.exit(0)), which would end this JVM too, so the first start
     * runs in a JVM of its own (DisagreeRun): it exits 0 only if the app exits, after finish().
     */
    @Test
    public void disagreeClosesTheApp() throws Exception {
        // The child reuses this JVM's java binary and class path. TieredStopAtLevel=1 keeps the
        // JIT at its fast first tier, which shortens a short run.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-XX:TieredStopAtLevel=1", "-cp", System.getProperty("java.class.path")));
        for (String key : System.getProperties().stringPropertyNames()) {
            // Robolectric settings given to this JVM as system properties are passed on, so the
            // child configures Robolectric the same way.
            if (key.startsWith("robolectric.")) {
                cmd.add("-D" + key + "=" + System.getProperty(key));
            }
        }
        cmd.addAll(List.of("org.junit.runner.JUnitCore", DisagreeRun.class.getName()));
        Process run = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(run.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child's output doubles as the failure message. An exit code of 0 means the process
        // ended without JUnitCore reporting a failure.
        assertEquals(out, 0, run.waitFor());
        assertTrue(out, out.contains("finishing=true"));
    }

    /** Run by disagreeClosesTheApp in its own JVM (not by the suite: surefire skips nested classes). */
    @RunWith(RobolectricTestRunner.class)
    public static class DisagreeRun {
        @Test
        public void disagree() {
            HomeActivity home = launch();
            // The shutdown hook runs while System.exit ends the JVM and prints whether finish()
            // came first. If Disagree doesn't exit, the fail below makes JUnitCore exit non-zero.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("finishing=" + home.isFinishing())));
            click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
            fail("the app kept running after Disagree");
        }
    }
}
