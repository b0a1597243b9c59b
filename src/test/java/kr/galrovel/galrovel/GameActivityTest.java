/*
 * Tests GameActivity under Robolectric by pushing raw server lines into the ClientTask singleton
 * with onProgressUpdate, then idling the main looper through Wait until the screen shows the
 * result. Each test builds and sets up its own activity in the field initialisers. The @After hook
 * resets the singleton between tests. Command popups are driven by clicking buttons in the latest
 * PopupWindow. A send with no connection is checked through the alert dialog it raises.
 */
package kr.galrovel.galrovel;

import static kr.galrovel.galrovel.Wait.click;
import static kr.galrovel.galrovel.Wait.clickInPopup;
import static kr.galrovel.galrovel.Wait.next;
import static kr.galrovel.galrovel.Wait.popup;
import static kr.galrovel.galrovel.Wait.text;
import static kr.galrovel.galrovel.Wait.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The game screen, fed server lines through ClientTask's queue as its socket thread feeds it. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
  private final ClientTask clientTask=ClientTask.getInstance();
  private final ActivityController<GameActivity> controller=Robolectric.buildActivity(GameActivity.class).setup();
  private final GameActivity game=controller.get();

  @After
  public void reset() {
    clientTask.reset();
  }

  @Test
  public void snapshotFillsTheRoomsAndTheClockCountsDown() throws Exception {
    // After the leading 8, the fields split on " / " give the five rooms in order: waiting room
    // p1, river p2 p3, sky empty, field p4, forest empty. The trailing 2 120 3 13 are round,
    // seconds left, completed players and living players, which the info line shows as round 2,
    // 120 s, 3/13.
    clientTask.onProgressUpdate("8 p1 / p2 p3 / / p4 / / 2 120 3 13");
    Wait.until(() -> text(game,R.id.game_info).equals("2라운드 남은 시간: 120초 완료한 인원: 3/13"));
    assertEquals("대기실\np1",text(game,R.id.waiting_room));
    assertEquals("강\np2\np3",text(game,R.id.river));
    assertEquals("하늘",text(game,R.id.sky));
    assertEquals("들\np4",text(game,R.id.field));
    assertEquals("숲",text(game,R.id.forest));
    // No new snapshot is fed, so 120 can only drop to 119 by the screen's own countdown. That
    // takes about a second of real time, inside Wait's 5 s limit.
    Wait.until(() -> text(game,R.id.game_info).startsWith("2라운드 남은 시간: 119초"));
  }

  @Test
  public void commandPopupsFillTheInput() {
    // Each row is the chain of buttons clicked after opening the command popup: first the command,
    // then, for commands with a target, the player, animal or room in the follow-up popup. filled
    // holds the text each chain writes into the chat input, in the same order.
    int[][] picks={
      {R.id.attack_command_button,R.id.name13_button},
      {R.id.whisper_command_button,R.id.name1_button},
      {R.id.peep_command_button,R.id.name7_button},
      {R.id.disguise_command_button,R.id.crocodilebird_button},
      {R.id.expect_command_button,R.id.lion_button},
      {R.id.move_command_button,R.id.forest_button},
      {R.id.complete_command_button},
      {R.id.out_command_button}};
    // Complete and leave take no target, so their text ends in a bare space.
    String[] filled={"/공격 플레이어13","/귓말 플레이어1","/엿보기 플레이어7","/위장 악어새","/예측 사자","/이동 숲","/완료 ","/나가기 "};
    for(int i=0; i<picks.length; i++) {
      click(game,R.id.command_button);
      for(int id : picks[i]) clickInPopup(id);
      assertEquals(filled[i],text(game,R.id.game_chat_input));
      // After the last pick the popup must be dismissed, so each round starts from a closed popup.
      assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }
  }

  @Test
  public void chatIsColouredByTypeAndBlockedPlayersAreDropped() throws Exception {
    // A type 1 chat line is expected in purple. The mask drops the alpha byte, so an opaque
    // 0xFF800080 compares as 0x800080.
    clientTask.onProgressUpdate("3 1 bob:hello");
    Wait.until(() -> text(game,R.id.game_chat).contains("bob:hello"));
    Spanned chat=(Spanned)((TextView)game.findViewById(R.id.game_chat)).getText();
    ForegroundColorSpan[] colours=chat.getSpans(chat.toString().indexOf("bob:hello"),chat.length(),ForegroundColorSpan.class);
    assertEquals(0x800080,colours[colours.length-1].getForegroundColor()&0xFFFFFF);

    // Blocking through the chat input must clear the field, and bob's next line must then be
    // dropped.
    type(game,R.id.game_chat_input,"/차단 bob");
    click(game,R.id.game_send_button);
    assertEquals("",text(game,R.id.game_chat_input));
    clientTask.onProgressUpdate("3 0 bob:again");
    // carol's line is fed after bob's, so once it shows, bob's line has already been handled and
    // its absence means it was dropped.
    clientTask.onProgressUpdate("3 3 carol:later");
    Wait.until(() -> text(game,R.id.game_chat).contains("carol:later"));
    assertFalse(text(game,R.id.game_chat).contains("again"));

    // This task's socket thread never ran, so there is no client: the send counts as a lost connection.
    type(game,R.id.game_chat_input,"hi");
    click(game,R.id.game_send_button);
    assertEquals("접속이 끊어졌습니다.",popup());
  }

  @Test
  public void aRecreatedScreenGetsEveryLine() throws Exception {
    // recreate() replaces the activity instance. All four lines fed afterwards must reach the new
    // one.
    GameActivity again=controller.recreate().get();
    for(int i=1; i<=4; i++) clientTask.onProgressUpdate("3 0 bob:line"+i);
    Wait.until(() -> text(again,R.id.game_chat).contains("line4"));
    for(int i=1; i<=3; i++) assertTrue(text(again,R.id.game_chat).contains("line"+i));
  }

  @Test
  public void serverFiveReturnsToTheLounge() throws Exception {
    // A bare 5 is the line GameServer sends a player after /나가기 takes them out of a game.
    clientTask.onProgressUpdate("5");
    next(game,LoungeActivity.class);
  }
}
