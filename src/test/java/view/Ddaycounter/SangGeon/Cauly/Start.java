package view.Ddaycounter.SangGeon.Cauly;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts Main, the manifest's launcher, under Robolectric on a fresh
 * database and prints what its screen shows, twice, a second apart.
 */
public class Start {

	public static void main(String[] args) {
		// Robolectric's warnings (e.g. the cursors Main leaves open) would bury the screen.
		PrintStream err = System.err;
		System.setErr(new PrintStream(OutputStream.nullOutputStream()));
		// Runs under JUnit so that RobolectricTestRunner supplies the Android environment needed
		// to build an Activity.
		Result result = JUnitCore.runClasses(Screen.class);
		System.setErr(err);
		// Uses the saved stream, so failures still show while warnings stay hidden.
		result.getFailures().forEach(f -> err.println(f.getTrace()));
		// Main's timer thread would keep the JVM alive.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Screen {
		@Test
		public void show() throws InterruptedException {
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			for (int read = 0; read < 2; read++) {
				// Each read waits out one tick, so the two printouts differ in their time line.
				Thread.sleep(1100);
				shadowOf(Looper.getMainLooper()).idle();
				System.out.println();
				for (int id : new int[] { R.id.TextViewTitle, R.id.TextViewDayRemain, R.id.TextViewTimeRemain,
						R.id.TextViewTextRemain, R.id.TextViewFromRemain }) {
					System.out.println(((TextView) main.findViewById(id)).getText());
				}
			}
		}
	}
}
