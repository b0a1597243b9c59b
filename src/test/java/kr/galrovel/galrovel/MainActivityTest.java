/*
 * Checks MainActivity without a reachable server: the input validation popups, and the connecting
 * and connection-failed dialogs against a closed port. Also checks the exit dialog that the back
 * key raises on each of the three screens, and the options menu. logIn and join only fill the
 * fields and click; they do not wait, so callers read the outcome through Wait or the dialogs.
 */
package kr.galrovel.galrovel;

import static kr.galrovel.galrovel.Wait.click;
import static kr.galrovel.galrovel.Wait.popup;
import static kr.galrovel.galrovel.Wait.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final ActivityController<MainActivity> controller=Robolectric.buildActivity(MainActivity.class).setup();
  private final MainActivity activity=controller.get();

  static void logIn(MainActivity activity,String id,String pw) {
    type(activity,R.id.login_id,id);
    type(activity,R.id.login_pw,pw);
    click(activity,R.id.login_button);
  }

  static void join(MainActivity activity,String id,String pw,String pw2) {
    type(activity,R.id.join_id,id);
    type(activity,R.id.join_pw,pw);
    type(activity,R.id.join_pw2,pw2);
    click(activity,R.id.join_button);
  }

  @Test
  public void badInputShowsItsPopupAndSendsNothing() {
    // Each case breaks one rule. The id must be 3 to 8 characters, must not start with a digit,
    // and may hold only Hangul, letters and digits. The password must be at least 6 characters,
    // letters and digits only, with no leading digit. For example, ab is 2 characters, under the
    // minimum of 3.
    String[][] cases={
      {"ab","secret1","아이디는 최소 3글자는 되어야 합니다."},
      {"abcdefghi","secret1","아이디는 8글자를 넘지 못합니다."},
      {"1abc","secret1","아이디의 첫 글자가 숫자이면 안 됩니다."},
      {"a_b","secret1","아이디는 한글과 알파벳, 숫자만으로 구성되어야 합니다."},
      {"동물abc","abc12","패스워드는 최소 6글자는 되어야 합니다."},
      {"abc","secret!1","패스워드는 알파벳과 숫자만으로 구성되어야 합니다."},
      {"abc","1secret","패스워드의 첫 글자가 숫자이면 안 됩니다."}};
    for(String[] c : cases) {
      logIn(activity,c[0],c[1]);
      assertEquals(c[0]+"/"+c[1],c[2],popup());
    }
    join(activity,"alice","secret1","secret2");
    assertEquals("비밀번호란과 비밀번호 확인란에 입력한 비밀번호가 다릅니다.",popup());
    // Validation failures never create a ClientTask, so no connection is attempted.
    assertNull(activity.clientTask);
  }

  @Test
  public void noReplyShowsConnectionFailed() throws Exception {
    // Binding port 0 and closing the socket leaves a port nothing listens on, so the connection is
    // refused. The static serverPort stays changed for later tests in the same JVM.
    try(ServerSocket unused=new ServerSocket(0)) {
      TCPClient.serverPort=unused.getLocalPort();
    }
    logIn(activity,"alice","secret1");
    assertEquals("연결 중...",popup());
    // Idling 5 s of looper time lets the connection timeout replace the connecting dialog with the
    // failure one.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    assertEquals("연결 실패..",popup());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Confirming the failure replaces the singleton, while the activity's field still holds the
    // old task.
    assertTrue(ClientTask.getInstance()!=activity.clientTask);

    // Once the screen is destroyed it reads no more lines.
    controller.pause().stop().destroy();
    // 1 6 is a login reply in the server's format, where result 6 means a wrong password.
    activity.clientTask.onProgressUpdate("1 6");
    Thread.sleep(1200);
    assertTrue(activity.clientTask.hasReceivedMsg());
  }

  @Test
  public void backKeyAsksBeforeExitOnEveryScreen() {
    // Each screen is set up on its own. The positive button of its exit dialog must finish it.
    for(Class<? extends Activity> screen : java.util.List.of(MainActivity.class,LoungeActivity.class,GameActivity.class)) {
      Activity shown=Robolectric.setupActivity(screen);
      shown.onKeyDown(KeyEvent.KEYCODE_BACK,new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK));
      AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("종료하겠습니까?",popup());
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(screen.getSimpleName(),shown.isFinishing());
    }
  }

  @Test
  public void optionsMenuHoldsSettings() {
    RoboMenu menu=new RoboMenu(activity);
    assertTrue(activity.onCreateOptionsMenu(menu));
    assertNotNull(menu.findItem(R.id.action_settings));
  }
}
