/*
 * Runs the real screens against GameServer over loopback sockets. Each test gets a fresh server on
 * a free port, with games of two players, and TCPClient's static port is pointed at it. signUp
 * takes a new MainActivity through the join form into the lounge. Player acts as a second user on
 * a raw socket, so a test can watch both the app's screens and the lines the server broadcasts.
 * The @After hook closes and resets the ClientTask singleton, then closes the server. Accounts
 * live only in that server's memory, so every test starts with none.
 */
package kr.galrovel.galrovel;

import static kr.galrovel.galrovel.MainActivityTest.join;
import static kr.galrovel.galrovel.MainActivityTest.logIn;
import static kr.galrovel.galrovel.Wait.click;
import static kr.galrovel.galrovel.Wait.clickInPopup;
import static kr.galrovel.galrovel.Wait.next;
import static kr.galrovel.galrovel.Wait.popup;
import static kr.galrovel.galrovel.Wait.text;
import static kr.galrovel.galrovel.Wait.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;

import gameserver.GameServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The jobs that talk to the game server, against its stand-in in stubs/server (games of two). */
@RunWith(RobolectricTestRunner.class)
public class ServerFlowTest {
  private GameServer server;

  @Before
  public void startServer() throws Exception {
    server=new GameServer(0,2);
    // run() blocks in its accept loop, so it needs its own thread; close() ends that loop.
    new Thread(server).start();
    TCPClient.serverPort=server.getPort();
  }

  @After
  public void stopAll() throws Exception {
    ClientTask.getInstance().close();
    ClientTask.getInstance().reset();
    server.close();
  }

  private LoungeActivity signUp(String id) throws InterruptedException {
    MainActivity main=Robolectric.setupActivity(MainActivity.class);
    join(main,id,"secret1","secret1");
    return next(main,LoungeActivity.class);
  }

  /** Another player, speaking the wire protocol by hand. */
  static class Player {
    final PrintWriter out;
    final BufferedReader in;

    /**
     * firstLine is the entry line: 1 or 2, then the id and hash. The 5 s read timeout turns a line
     * that never comes into a SocketTimeoutException instead of a hung test.
     */
    Player(int port,String firstLine) throws Exception {
      Socket socket=new Socket("localhost",port);
      socket.setSoTimeout(5000);
      out=new PrintWriter(new OutputStreamWriter(socket.getOutputStream(),StandardCharsets.UTF_8),true);
      in=new BufferedReader(new InputStreamReader(socket.getInputStream(),StandardCharsets.UTF_8));
      out.println(firstLine);
    }

    /**
     * Skips every other line, such as lounge figures, until an exact match. If the stream ends
     * first, the test fails.
     */
    void readUntil(String line) throws Exception {
      for(String read=in.readLine(); read!=null; read=in.readLine())
        if(read.equals(line)) return;
      throw new AssertionError("closed before "+line);
    }
  }

  @Test
  public void signUpThenLogInReachTheLounge() throws Exception {
    signUp("alice");
    // alice must be gone from the server's online map before logging in again. Otherwise the login
    // would be answered 5, already logged in.
    ClientTask.getInstance().close();
    ClientTask.getInstance().reset();
    Wait.until(() -> !server.isOnline("alice"));
    MainActivity main=Robolectric.setupActivity(MainActivity.class);
    logIn(main,"alice","secret1");
    next(main,LoungeActivity.class);
  }

  @Test
  public void refusedEntriesShowTheirPopups() throws Exception {
    MainActivity main=Robolectric.setupActivity(MainActivity.class);
    // bob is created with the hash the app itself derives from secret1. That way the later
    // bob/secret1 login passes the password check and reaches the already-online answer.
    Method getHash=MainActivity.class.getDeclaredMethod("getHash",String.class);
    getHash.setAccessible(true);
    Player bob=new Player(server.getPort(),"2 bob "+getHash.invoke(main,"secret1"));
    // 1 1 is the server's answer to a successful entry.
    bob.readUntil("1 1");
    // Each row holds the entry kind (2 join, 1 login), id, password and expected popup. They match
    // the server's answers: an existing id gives 4, a wrong hash 6, an unknown id 2 and an online
    // id 5.
    String[][] cases={
      {"2","bob","secret1","이미 존재하는 아이디입니다."},
      {"1","bob","wrong11","비밀번호가 틀렸습니다."},
      {"1","nobody","secret1","접속 실패"},
      {"1","bob","secret1","이미 로그인되어 있는 아이디입니다. 게임 중에 튕긴 경우 해당 게임이 끝난 뒤에 접속하실 수 있습니다."}};
    for(String[] c : cases) {
      if(c[0].equals("2")) join(main,c[1],c[2],c[2]);
      else logIn(main,c[1],c[2]);
      ClientTask sent=main.clientTask;
      // The client is reset after the popup, so the next entry gets a fresh task.
      Wait.until(() -> c[3].equals(popup()) && ClientTask.getInstance()!=sent);
      // The answer stays up past the 5 s timeout, as the only dialog shown.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
      assertEquals(c[3],popup());
      // Exactly one dialog still showing means the connecting dialog went away when the answer
      // arrived.
      assertEquals(1,ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }
    // A refused entry must start no other screen.
    assertNull(shadowOf(main).peekNextStartedActivity());
  }

  @Test
  public void loungeShowsFiguresAndChatsWithoutBlockedPlayers() throws Exception {
    LoungeActivity lounge=signUp("alice");
    // Alone, alice receives 7 0 -1 1 1200 1 1. That is an empty queue, index -1 shown as position
    // 0, one player connected, 1200 points, and rank 1 of 1 user, hence top 100%.
    Wait.until(() -> text(lounge,R.id.lounge_info1).equals("동접자 1명"));
    assertEquals("대기열 0명 중 0번",text(lounge,R.id.lounge_info2));
    assertEquals("랭점 1200",text(lounge,R.id.lounge_info3));
    assertEquals("랭킹 1위(상위 100%)",text(lounge,R.id.lounge_info4));

    Player bob=new Player(server.getPort(),"2 bob hash");
    // bob's sign-up makes the server resend the figures to everyone in the lounge, so the count
    // reaching 2 shows alice's connection is delivering lines.
    Wait.until(() -> text(lounge,R.id.lounge_info1).equals("동접자 2명"));
    type(lounge,R.id.lounge_chat_input,"/차단 bob");
    click(lounge,R.id.lounge_send_button);
    bob.out.println("3 spam");
    // bob reading his own echo shows the server broadcast his line to the whole lounge, alice
    // included.
    bob.readUntil("3 0 bob:spam");
    type(lounge,R.id.lounge_chat_input,"hi");
    click(lounge,R.id.lounge_send_button);
    // alice's hi is echoed after bob's spam on the same socket. Once it shows, spam would already
    // be on screen unless it was dropped.
    Wait.until(() -> text(lounge,R.id.lounge_chat).contains("alice:hi"));
    assertFalse(text(lounge,R.id.lounge_chat).contains("spam"));
  }

  @Test
  public void queueStartsAGameThatMovesAndReturnsToTheLounge() throws Exception {
    LoungeActivity lounge=signUp("alice");
    click(lounge,R.id.start_game_button);
    assertEquals("취소하기",text(lounge,R.id.start_game_button));
    // The server reports queue size 1 and alice at index 0, which the lounge shows as position 1.
    Wait.until(() -> text(lounge,R.id.lounge_info2).equals("대기열 1명 중 1번"));
    click(lounge,R.id.start_game_button);
    assertEquals("참여하기",text(lounge,R.id.start_game_button));
    Wait.until(() -> text(lounge,R.id.lounge_info2).equals("대기열 0명 중 0번"));
    click(lounge,R.id.start_game_button);
    Wait.until(() -> text(lounge,R.id.lounge_info2).equals("대기열 1명 중 1번"));
    // With alice queued, bob's 4 brings the queue to the game size of 2. The server then starts a
    // game and sends 4 to both players, which takes alice to GameActivity.
    Player bob=new Player(server.getPort(),"2 bob hash");
    bob.out.println("4");
    GameActivity game=next(lounge,GameActivity.class);
    // startGame puts every player in room 0, the waiting room, in queue order.
    Wait.until(() -> text(game,R.id.waiting_room).equals("대기실\nalice\nbob"));

    click(game,R.id.command_button);
    clickInPopup(R.id.move_command_button);
    clickInPopup(R.id.river_button);
    assertEquals("/이동 강",text(game,R.id.game_chat_input));
    // The server moves alice to room 1, the river, and resends the snapshot to both players.
    click(game,R.id.game_send_button);
    Wait.until(() -> text(game,R.id.river).equals("강\nalice"));
    assertEquals("대기실\nbob",text(game,R.id.waiting_room));

    type(game,R.id.game_chat_input,"/나가기 ");
    click(game,R.id.game_send_button);
    // This send comes within a second of the move, so the client answers with its
    // one-chat-per-second notice. The command stays in the input for the retry below.
    assertTrue(text(game,R.id.game_chat).contains("채팅은 1초에 한 번만 할 수 있습니다."));
    Thread.sleep(1000);
    click(game,R.id.game_send_button);
    // The server trims the trailing space and matches /나가기. It removes alice from the game and
    // sends her 5, which returns her to the lounge.
    next(game,LoungeActivity.class);
  }

  @Test
  public void lostConnectionShowsTheDialogInLoungeAndGame() throws Exception {
    LoungeActivity lounge=signUp("alice");
    // Both screens are alive when the connection drops.
    GameActivity game=Robolectric.setupActivity(GameActivity.class);
    ClientTask lost=ClientTask.getInstance();
    // Closing the server closes alice's socket, so the task's run ends and it reaches FINISHED.
    server.close();
    Wait.until(() -> lost.getStatus()==AsyncTask.Status.FINISHED);
    for(Activity screen : new Activity[] {lounge,game}) {
      // Each screen's send control must now raise the lost-connection dialog.
      click(screen,screen==lounge?R.id.start_game_button:R.id.game_send_button);
      AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(dialog.isShowing());
      assertEquals("접속이 끊어졌습니다.",popup());
      ClientTask before=ClientTask.getInstance();
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      next(screen,MainActivity.class);
      // A login from the screen it returns to gets a fresh task.
      assertNotSame(before,ClientTask.getInstance());
    }
  }
}
