/*
 * Helpers shared by the Robolectric tests. They read and set views by id, click views and popup
 * buttons, read the latest alert dialog, and poll conditions that depend on other threads. next
 * checks that an activity launched the expected screen and builds that screen from the captured
 * intent.
 */
package kr.galrovel.galrovel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Lets the app's Timer and socket threads work while the test idles the main looper. */
final class Wait {
  /**
   * Polls for up to 5 s of wall-clock time, idling the looper before each check so posted
   * callbacks run. The 20 ms sleep gives the other threads real time to work.
   */
  static void until(BooleanSupplier done) throws InterruptedException {
    long end=System.currentTimeMillis()+5000;
    while(true) {
      shadowOf(Looper.getMainLooper()).idle();
      if(done.getAsBoolean()) return;
      if(System.currentTimeMillis()>end) throw new AssertionError("timed out");
      Thread.sleep(20);
    }
  }

  static String popup() {
    AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
    // Gives null when no dialog was ever created. A null message comes back as the string null.
    return dialog==null?null:String.valueOf(shadowOf(dialog).getMessage());
  }

  static String text(Activity activity,int id) {
    return ((TextView)activity.findViewById(id)).getText().toString();
  }

  static void type(Activity activity,int id,String text) {
    ((TextView)activity.findViewById(id)).setText(text);
  }

  static void click(Activity activity,int id) {
    activity.findViewById(id).performClick();
  }

  static void clickInPopup(int id) {
    shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
  }

  /** Waits for the activity to start the next screen and opens it as Android would. */
  static <T extends Activity> T next(Activity from,Class<T> screen) throws InterruptedException {
    // peek leaves the intent in place and get then consumes it, so a later next on the same
    // activity sees the following start.
    Wait.until(() -> shadowOf(from).peekNextStartedActivity()!=null);
    Intent intent=shadowOf(from).getNextStartedActivity();
    assertEquals(screen.getName(),intent.getComponent().getClassName());
    return Robolectric.buildActivity(screen,intent).setup().get();
  }
}
