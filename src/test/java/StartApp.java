import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.raltevik.crt.ext.AppGlue;
import com.raltevik.crt.ext.LauncherActivity;
import com.raltevik.crt.ext.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the app in Robolectric as Android would. It launches LauncherActivity, then the
 * activity that LauncherActivity started, runs until the engine's view exists or a dialog waits
 * for the user, and prints the log and that dialog. It asserts nothing.
 * Run: mvn -B -q test -Dtest=StartApp (add -Dstart.accept=true to answer the dialogs yes)
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		TestHost.signPackage();

		Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// LauncherActivity picks the game class, and the test starts whatever it asked for, with
		// that intent.
		Intent started = shadowOf(launcher).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends AppGlue> gameClass = (Class<? extends AppGlue>) Class.forName(started.getComponent().getClassName());
		final AppGlue game = Robolectric.buildActivity(gameClass, started).setup().get();

		// Stops on either outcome: the engine's view exists, or the start waits on the user.
		TestHost.runUntil(() -> game.getAppView() != null || TestHost.waitingDialog() != null);
		// -Dstart.accept=true answers each waiting dialog with its positive button, as a user who agrees
		for (int i = 0; i < 5 && Boolean.getBoolean("start.accept") && TestHost.waitingDialog() instanceof AlertDialog; ++i) {
			System.out.println("== accepting: " + shadowOf((AlertDialog) TestHost.waitingDialog()).getTitle());
			((AlertDialog) TestHost.waitingDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// After each answer it waits for the next dialog or the view. The loop gives up after
			// five answers, so a dialog that keeps returning cannot hold the run.
			TestHost.runUntil(() -> game.getAppView() != null || TestHost.waitingDialog() != null);
		}

		System.out.println("== started: " + gameClass.getSimpleName() + ", engine's view: " + (game.getAppView() != null ? "created" : "none"));
		// Only an AlertDialog's title and message are printed; any other kind of dialog is left
		// out.
		Dialog dialog = TestHost.waitingDialog();
		if (dialog instanceof AlertDialog) {
			ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
			System.out.println("== dialog: " + shadow.getTitle() + ": " + shadow.getMessage());
		}
	}
}
