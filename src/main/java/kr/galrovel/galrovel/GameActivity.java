/*
 * Runs the screen for a game in progress. It shows five area panels (waiting room, river, sky,
 * field, forest), a header with round, time and completion count, and an HTML chat log, and it
 * sends chat or slash commands through the shared ClientTask. A Timer fires every 100 ms on a
 * background thread. Each tick counts down the shown seconds and takes at most one received server
 * line, dispatching on its leading number: 3 appends chat, 5 goes back to LoungeActivity, and 8
 * refreshes the panels and header. The command popups only build text in the input field, and
 * nothing goes out until send is pressed.
 */
package kr.galrovel.galrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Date;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

public class GameActivity extends Activity {
    /**
     * The instance from ClientTask.getInstance() both sends outgoing lines and is polled for
     * incoming ones. The disconnect and back paths close and reset it, while the type 5 path
     * leaves it open for LoungeActivity.
     */
    ClientTask clientTask = ClientTask.getInstance();
    /**
     * Holds names added by "/차단 name", kept only on this device and never sent to the server. A
     * type 3 line whose sender part before ':' exactly equals an entry is dropped. Names can
     * repeat and are never removed.
     */
    LinkedList<String> blockedPlayerNames = new LinkedList<String>();

    TextView gameInfoView;
    TextView waitingRoomView;
    TextView riverView;
    TextView skyView;
    TextView fieldView;
    TextView forestView;
    ScrollView gameChatScroll;
    TextView gameChatView;
    EditText gameChatInput;

    /**
     * Cancelled on disconnect, on a type 5 message and in onDestroy. Once cancelled it can't be
     * rescheduled, so polling stops for good on this screen.
     */
    Timer timer;
    TimerTask task;

    /**
     * The whole chat log as HTML. It only grows, and chatUpdate re-renders all of it each time. It
     * is appended to from the timer thread (case 3) and from the UI thread (send handler and block
     * notices).
     */
    private String chatHistory = "<font color=#005A00>차단 명령어: /차단 닉네임</font><br>";
    /**
     * round, remainingTime, completedMemberNumber and livingMemberNumber are overwritten by each
     * type 8 message. remainingTime is also decremented locally once per second between those
     * messages.
     */
    private int round = 0;
    private int remainingTime = 0;
    private int completedMemberNumber = 0;
    private int livingMemberNumber = 0;

    // 1초를 가려할 때 사용하는 변수 해상도를 높여 100단위로 체크
    private int oneSecondTick = 1000;

    // 채팅, 명령 과다 방지를 위한 변수
    private long lastChatTime = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to be called before setContentView, so this order
        // must be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.game_main);

        // View 모음
        gameInfoView = (TextView)findViewById(R.id.game_info);
        riverView = (TextView)findViewById(R.id.river);
        skyView = (TextView)findViewById(R.id.sky);
        fieldView = (TextView)findViewById(R.id.field);
        forestView = (TextView)findViewById(R.id.forest);
        waitingRoomView = (TextView)findViewById(R.id.waiting_room);
        gameChatScroll = (ScrollView)findViewById(R.id.game_chat_scroll);
        gameChatView = (TextView)findViewById(R.id.game_chat);
        gameChatInput = (EditText)findViewById(R.id.game_chat_input);

        // Initialize
        gameInfoView.setText("0라운드 남은 시간: 180초 완료한 인원: 0/13");
        // The header text above is only a placeholder. After the first ten ticks (about one
        // second) the countdown rewrites it from the fields, unless a type 8 message has arrived
        // sooner.
        gameChatView.setText(Html.fromHtml(chatHistory));
        riverView.setText("강");
        skyView.setText("하늘");
        fieldView.setText("들");
        forestView.setText("숲");

        // 전송 버튼
        Button sendButton = (Button)findViewById(R.id.game_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 차단
                String[] splitMsg = gameChatInput.getText().toString().split(" ");
                // The input is split on single spaces. "/차단 foo" gives ["/차단", "foo"], which has
                // length 2, so foo is blocked. "/차단" alone or "/차단 a b" gives a different length
                // and only adds the usage notice. Blocking never reaches the server and is not
                // rate-limited.
                if (splitMsg[0].equals("/차단")) {
                    if (splitMsg.length != 2) {
                        chatHistory += "<font color=#005A00>차단 명령어를 잘못 입력하셨습니다. 예) /차단 닉네임</font><br>";
                        chatUpdate();
                    } else {
                        blockedPlayerNames.add(splitMsg[1]);
                        // The name is HTML-escaped before it goes into chatHistory, so characters
                        // such as < or & show as typed instead of being read by Html.fromHtml.
                        chatHistory += "<font color=#005A00>" + TextUtils.htmlEncode(splitMsg[1]) + "님을 차단하였습니다.</font><br>";
                        chatUpdate();
                    }
                }
                else {
                    // 1초당 한개만 보낼 수 있도록 도배 방지
                    long curTime = new Date().getTime();
                    // Only one message is accepted per 1000 ms. If the last accepted send was at
                    // t=5000 and now is 5600, then 6000 > 5600 and the message is refused.
                    // lastChatTime moves only on accepted sends. The early return also skips
                    // clearing the input, so the refused text stays for a retry.
                    if (lastChatTime + 1000 > curTime) {
                        chatHistory += "<font color=#005A00>채팅은 1초에 한 번만 할 수 있습니다.</font><br>";
                        chatUpdate();
                        return;
                    }
                    lastChatTime = curTime;
                    // Chat and every slash command go out as the plain text "3 " + input. A false
                    // return from send opens the disconnect dialog, but the input is still cleared
                    // below.
                    if (!clientTask.send("3 " + gameChatInput.getText())) onDisconnect();
                }
                // Reached after a block command and after any send attempt, whether it succeeded
                // or failed. It is skipped only by the rate-limit return.
                gameChatInput.setText("");
            }
        });

        // 명령어 버튼
        Button commandButton = (Button) findViewById(R.id.command_button);
        // Each command button replaces whatever was typed with the command word plus a trailing
        // space. Move, attack, whisper, peep, disguise and predict then open an argument picker
        // that appends its choice. For example, move followed by 강 leaves "/이동 강" in the input,
        // ready for the send button.
        commandButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.popup_layout, null, false);
                // A new PopupWindow and view tree is inflated on every press, centred on the
                // game_main root view.
                final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                popup.showAtLocation((View) findViewById(R.id.game_main), Gravity.CENTER, 0, 0);
                Button moveButton = (Button) popupView.findViewById(R.id.move_command_button);
                moveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gameChatInput.setText("/이동 ");
                        popup.dismiss();
                        popupRoomButton();
                    }
                });
                Button attackButton = (Button) popupView.findViewById(R.id.attack_command_button);
                attackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gameChatInput.setText("/공격 ");
                        popup.dismiss();
                        popupNameButton();
                    }
                });
                Button whisperButton = (Button) popupView.findViewById(R.id.whisper_command_button);
                whisperButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gameChatInput.setText("/귓말 ");
                        popup.dismiss();
                        popupNameButton();
                    }
                });
                Button peepButton = (Button) popupView.findViewById(R.id.peep_command_button);
                peepButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gameChatInput.setText("/엿보기 ");
                        popup.dismiss();
                        popupNameButton();
                    }
                });
                Button completeButton = (Button) popupView.findViewById(R.id.complete_command_button);
                completeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Complete and leave open no argument picker, so their text is ready to
                        // send as is.
                        gameChatInput.setText("/완료 ");
                        popup.dismiss();
                    }
                });
                Button disguiseButton = (Button) popupView.findViewById(R.id.disguise_command_button);
                disguiseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gameChatInput.setText("/위장 ");
                        popup.dismiss();
                        popupAnimalButton();
                    }
                });
                Button expectButton = (Button) popupView.findViewById(R.id.expect_command_button);
                expectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gameChatInput.setText("/예측 ");
                        popup.dismiss();
                        popupAnimalButton();
                    }
                });
                Button outButton = (Button) popupView.findViewById(R.id.out_command_button);
                outButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gameChatInput.setText("/나가기 ");
                        popup.dismiss();
                    }
                });
                Button closeButton = (Button) popupView.findViewById(R.id.command_close_button);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });
            }
        });

        // 0.1초에 한번씩 수신 체크
        timer = new Timer();
        // run() executes on the Timer's background thread, not the UI thread. Because of that,
        // every view change below is posted through runOnUiThread.
        task = new TimerTask() {
            @Override
            public void run() {
                // 카운트다운
                oneSecondTick -= 100;
                // oneSecondTick starts at 1000 and loses 100 per 100 ms tick. After ten ticks it
                // reaches 0, so one second is subtracted from remainingTime and the counter is
                // reset to 1000.
                if (oneSecondTick <= 0) {

                    remainingTime--;
                    oneSecondTick = 1000;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fields are read when this Runnable runs on the UI thread, not
                            // when it was posted.
                            gameInfoView.setText(round +  "라운드 남은 시간: " + remainingTime  + "초 완료한 인원: " + completedMemberNumber + "/" + livingMemberNumber);
                        }
                    });
                }

                // 수신 체크
                if (clientTask != null) {
                    // Only one line is taken per tick, so at the 100 ms period at most ten server
                    // lines a second are handled. Any others wait in ClientTask for later ticks.
                    if (clientTask.hasReceivedMsg()) {
                        String msg = clientTask.getReceivedMsg();
                        // A null or empty line ends this tick. The countdown step above has
                        // already run.
                        if (msg == null || msg.length() <= 0) return;
                        Log.i("lounge", msg);

                        String[] splitMsg = msg.split(" ");
                        // The first space-separated token is the message type, parsed as an int
                        // for the switch below.
                        int key = Integer.parseInt(splitMsg[0]);

                        switch (key) {
                            case 3: {
                                // Chat lines look like "3 <type> <text>". substring(4) skips "3 ",
                                // a one-character type and a space. For "3 0 alice: hi" the sender
                                // is "alice" and the shown text is "alice: hi". Lines with no ':'
                                // (past index 0) skip the block check. Returning here drops the
                                // line for this tick.
                                if (msg.indexOf(':') > 0) {
                                    String name = msg.substring(4, msg.indexOf(':'));
                                    for (int i = 0; i < blockedPlayerNames.size(); i++) {
                                        if (blockedPlayerNames.get(i).equals(name)) return;
                                    }
                                }
                                // Escaping the server text means the only markup in chatHistory is
                                // the font wrappers added here and in the send handler.
                                String chatText = TextUtils.htmlEncode(msg.substring(4));
                                // The type token picks the colour: 0 plain, 1 #800080, 2 #005A00
                                // (the same as local notices), 3 #A52A2A. Any other type appends
                                // nothing, though chatUpdate still runs.
                                if (splitMsg[1].equals("0")) {
                                    chatHistory += chatText + "<br>";
                                } else if (splitMsg[1].equals("1")) {
                                    chatHistory += "<font color=#800080>" + chatText + "</font><br>";
                                } else if (splitMsg[1].equals("2")) {
                                    chatHistory += "<font color=#005A00>" + chatText + "</font><br>";
                                } else if (splitMsg[1].equals("3")) {
                                    chatHistory += "<font color=#A52A2A>" + chatText + "</font><br>";
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        chatUpdate();
                                    }
                                });
                                break;
                            }
                            case 5: {
                                // 로비로
                                timer.cancel();
                                timer.purge();
                                Intent intentMain = new Intent(GameActivity.this, LoungeActivity.class);
                                startActivity(intentMain);
                                GameActivity.this.finish();
                                break;
                            }
                            // Data from the server
                            case 8: {
                                // Each panel starts with its title line, and player names are
                                // appended one per line.
                                final String[] roomInfo = {"대기실\n", "강\n", "하늘\n", "들\n", "숲\n"};
                                int i = 1;
                                // The body has five name groups, each ending with a "/" token,
                                // followed by round, time, completed and living. For "8 a b / c /
                                // / / d / 2 120 3 9", waiting gets a and b, river gets c, sky and
                                // field stay empty, forest gets d, and i ends at 10. The last
                                // group also needs its "/", otherwise the while loop would read
                                // the four numbers as names.
                                for (int j = 0; j < 5; j++) {
                                    while (i < splitMsg.length) {
                                        if (splitMsg[i].equals("/")) {
                                            i++;
                                            break;
                                        }
                                        roomInfo[j] += splitMsg[i] + "\n";
                                        i++;
                                    }
                                }
                                // Setting remainingTime here resyncs the local countdown with the
                                // server. oneSecondTick is not reset, so the next one-second
                                // decrement can come sooner than a full second later.
                                round = Integer.parseInt(splitMsg[i]);
                                remainingTime = Integer.parseInt(splitMsg[i + 1]);
                                completedMemberNumber = Integer.parseInt(splitMsg[i + 2]);
                                livingMemberNumber = Integer.parseInt(splitMsg[i + 3]);
                                // roomInfo is final so this Runnable can capture it. It is a new
                                // local array on each message, so a later message can't change it
                                // before it is shown.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        waitingRoomView.setText(removeLastReturn(roomInfo[0]));
                                        riverView.setText(removeLastReturn(roomInfo[1]));
                                        skyView.setText(removeLastReturn(roomInfo[2]));
                                        fieldView.setText(removeLastReturn(roomInfo[3]));
                                        forestView.setText(removeLastReturn(roomInfo[4]));

                                        gameInfoView.setText(round +  "라운드 남은 시간: " + remainingTime  + "초 완료한 인원: " + completedMemberNumber + "/" + livingMemberNumber);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        };
        // Timer.schedule with a period runs the first tick after 100 ms and then waits 100 ms
        // after each run (fixed-delay). Slow ticks therefore push the countdown behind wall-clock
        // time.
        timer.schedule(task, 100, 100);
    }

    /**
     * Re-parses the whole chatHistory and must run on the UI thread. Every caller is either a
     * click handler or a runOnUiThread Runnable. The scroll is posted so fullScroll runs after the
     * new text is laid out; called directly, it would scroll to the old content's bottom.
     */
    private void chatUpdate() {
        gameChatView.setText(Html.fromHtml(chatHistory));
        gameChatScroll.post(new Runnable() {
            public void run() {
                gameChatScroll.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    private void onDisconnect() {
        // The dialog cannot be cancelled, so the only way out is confirming. That stops the timer
        // and drops the client, so that a new login gets a fresh task, before returning to
        // MainActivity.
        AlertDialog alt_bld = new AlertDialog.Builder(this).create();
        alt_bld.setMessage("접속이 끊어졌습니다.");
        alt_bld.setCancelable(false);
        // The dialog is built with create() and then given one positive button through setButton,
        // so "확인" is its only control.
        alt_bld.setButton("확인",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        timer.cancel();
                        timer.purge();
                        clientTask.close();
                        clientTask.reset();
                        Intent intentMain = new Intent(GameActivity.this, MainActivity.class);
                        startActivity(intentMain);
                        GameActivity.this.finish();
                    }
                }
        );
        alt_bld.show();
    }

    // A closed or recreated screen stops polling, so it takes no line from the next one.
    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Back asks for confirmation before leaving. Other keys go on to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                String alertTitle = getResources().getString(R.string.app_name);
                new AlertDialog.Builder(this)
                        .setTitle(alertTitle)
                        .setMessage("종료하겠습니까?")
                        .setPositiveButton("예", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Yes closes and resets the client, then calls cancel(true) on it,
                                // before the task is moved to the background and this activity is
                                // finished. finish then leads to onDestroy, which cancels the
                                // timer.
                                if (clientTask != null) {
                                    clientTask.close();
                                    clientTask.reset();
                                    clientTask.cancel(true);
                                }
                                GameActivity.this.moveTaskToBack(true);
                                GameActivity.this.finish();
                            }
                        })
                        .setNegativeButton("아니오", null)
                        .show();
                break;
        }
        // Back always returns true, so the system's default back handling never runs and only the
        // dialog can leave. "아니오" has a null listener, so it just dismisses the dialog. Other keys
        // go to super.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Appends an area word to the current input, which move has just set to "/이동 ". For example,
     * "/이동 " plus 하늘 gives "/이동 하늘". Each choice and the close button dismiss the popup, and the
     * close button leaves the input unchanged.
     */
    private void popupRoomButton(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.room_layout, null, false);
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAtLocation((View) findViewById(R.id.game_main), Gravity.CENTER, 0, 0);
        Button skyButton = (Button) popupView.findViewById(R.id.sky_button);
        skyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "하늘");
                popup.dismiss();
            }
        });
        Button riverButton = (Button) popupView.findViewById(R.id.river_button);
        riverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "강");
                popup.dismiss();
            }
        });
        Button fieldButton = (Button) popupView.findViewById(R.id.field_button);
        fieldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "들");
                popup.dismiss();
            }
        });
        Button forestButton = (Button) popupView.findViewById(R.id.forest_button);
        forestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "숲");
                popup.dismiss();
            }
        });
        Button roomCloseButton = (Button) popupView.findViewById(R.id.room_close_button);
        roomCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }

    /**
     * Used by attack, whisper and peep. Each of the thirteen buttons appends the fixed label 플레이어1
     * to 플레이어13, not a name from the panels. For example, after "/공격 ", button 3 gives "/공격
     * 플레이어3".
     */
    private void popupNameButton(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.name_layout, null, false);
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAtLocation((View) findViewById(R.id.game_main), Gravity.CENTER, 0, 0);
        Button name1Button = (Button) popupView.findViewById(R.id.name1_button);
        name1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "플레이어1");
                popup.dismiss();
            }
        });
        Button name2Button = (Button) popupView.findViewById(R.id.name2_button);
        name2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "플레이어2");
                popup.dismiss();
            }
        });
        Button name3Button = (Button) popupView.findViewById(R.id.name3_button);
        name3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "플레이어3");
                popup.dismiss();
            }
        });
        Button name4Button = (Button) popupView.findViewById(R.id.name4_button);
        name4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "플레이어4");
                popup.dismiss();
            }
        });
        Button name5Button = (Button) popupView.findViewById(R.id.name5_button);
        name5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "플레이어5");
                popup.dismiss();
            }
        });
        Button name6Button = (Button) popupView.findViewById(R.id.name6_button);
        name6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "플레이어6");
                popup.dismiss();
            }
        });
        Button name7Button = (Button) popupView.findViewById(R.id.name7_button);
        name7Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "플레이어7");
                popup.dismiss();
            }
        });
        Button name8Button = (Button) popupView.findViewById(R.id.name8_button);
        name8Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "플레이어8");
                popup.dismiss();
            }
        });
        Button name9Button = (Button) popupView.findViewById(R.id.name9_button);
        name9Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "플레이어9");
                popup.dismiss();
            }
        });
        Button name10Button = (Button) popupView.findViewById(R.id.name10_button);
        name10Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "플레이어10");
                popup.dismiss();
            }
        });
        Button name11Button = (Button) popupView.findViewById(R.id.name11_button);
        name11Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "플레이어11");
                popup.dismiss();
            }
        });
        Button name12Button = (Button) popupView.findViewById(R.id.name12_button);
        name12Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "플레이어12");
                popup.dismiss();
            }
        });
        Button name13Button = (Button) popupView.findViewById(R.id.name13_button);
        name13Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "플레이어13");
                popup.dismiss();
            }
        });
        Button nameCloseButton = (Button) popupView.findViewById(R.id.name_close_button);
        nameCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }

    /**
     * Used by disguise and predict. Each of the thirteen buttons appends its Korean animal name to
     * the input, such as "/위장 " + 사자 → "/위장 사자", and then dismisses the popup.
     */
    private void popupAnimalButton(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.animal_layout, null, false);
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.showAtLocation((View) findViewById(R.id.game_main), Gravity.CENTER, 0, 0);
        Button lionButton = (Button) popupView.findViewById(R.id.lion_button);
        lionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "사자");
                popup.dismiss();
            }
        });
        Button crocodileButton = (Button) popupView.findViewById(R.id.crocodile_button);
        crocodileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "악어");
                popup.dismiss();
            }
        });
        Button eagleButton = (Button) popupView.findViewById(R.id.eagle_button);
        eagleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "독수리");
                popup.dismiss();
            }
        });
        Button hyenaButton = (Button) popupView.findViewById(R.id.hyena_button);
        hyenaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "하이에나");
                popup.dismiss();
            }
        });
        Button chameleonButton = (Button) popupView.findViewById(R.id.chameleon_button);
        chameleonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "카멜레온");
                popup.dismiss();
            }
        });
        Button snakeButton = (Button) popupView.findViewById(R.id.snake_button);
        snakeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "뱀");
                popup.dismiss();
            }
        });
        Button deerButton = (Button) popupView.findViewById(R.id.deer_button);
        deerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "사슴");
                popup.dismiss();
            }
        });
        Button otterButton = (Button) popupView.findViewById(R.id.otter_button);
        otterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "수달");
                popup.dismiss();
            }
        });
        Button duckButton = (Button) popupView.findViewById(R.id.duck_button);
        duckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "청둥오리");
                popup.dismiss();
            }
        });
        Button rabbitButton = (Button) popupView.findViewById(R.id.rabbit_button);
        rabbitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "토끼");
                popup.dismiss();
            }
        });
        Button crowButton = (Button) popupView.findViewById(R.id.crow_button);
        crowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "까마귀");
                popup.dismiss();
            }
        });
        Button crocodilebirdButton = (Button) popupView.findViewById(R.id.crocodilebird_button);
        crocodilebirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "악어새");
                popup.dismiss();
            }
        });
        Button ratButton = (Button) popupView.findViewById(R.id.rat_button);
        ratButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameChatInput.setText(gameChatInput.getText().toString() + "쥐");
                popup.dismiss();
            }
        });
        Button animalCloseButton = (Button) popupView.findViewById(R.id.animal_close_button);
        animalCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }

    /**
     * Strips one trailing newline, if there is one, for the panel text. A null string, or one
     * shorter than two characters, gives "". Panel strings always hold at least a title and a
     * newline, so "강\n" (length 2) becomes "강", and "대기실\na\n" becomes "대기실\na".
     */
    private String removeLastReturn(String s) {
        if (s == null || s.length() < 2) {
            return "";
        }
        else {
            char lastWord = s.charAt(s.length() - 1);
            if (lastWord == '\n') {
                s = s.substring(0, s.length() - 1);
            }
            return s;
        }
    }

}
