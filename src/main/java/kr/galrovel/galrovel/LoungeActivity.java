/*
 * Runs the lounge screen over the shared ClientTask: live counters, a colored HTML chat log, a
 * button that toggles joining and leaving the queue, and a chat input. Outgoing actions are lines
 * whose first token is a numeric key: "4" or "6" from the toggle and "3 text" for chat. If a send
 * fails, the disconnect dialog opens. A Timer polls the task's queue every 100 ms and dispatches
 * on each line's leading number: 3 appends chat, 4 moves to GameActivity and 7 refreshes the
 * counters. Timer callbacks run off the UI thread, so any view change they make goes through
 * runOnUiThread.
 */
package kr.galrovel.galrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LoungeActivity extends Activity {
  TextView loungeInfoView[]=new TextView[4];
  TextView loungeChatView;
  EditText loungeChatInput;
  ScrollView loungeChatScroll;
  /**
   * When true, the next press joins the queue and sends "4". When false, the next press cancels
   * and sends "6".
   */
  private boolean hasToStartGame=true;
  Timer timer;
  TimerTask task;
  private AdView adView;

  ClientTask clientTask=ClientTask.getInstance();

  /**
   * The whole log is kept as one growing HTML string, and each update renders it again with
   * Html.fromHtml.
   */
  private String chatHistory=
    "<font color=#005A00>"
    +"\uc0c1\ub2e8\uc758 \ucc38\uc5ec\ud558\uae30 \ubc84\ud2bc\uc744 \ub204\ub974\uba74 \ub300\uae30\uc5f4\uc5d0"
    +" \ub4e4\uc5b4\uac00 \ub2e4\ub978 \ud50c\ub808\uc774\uc5b4\ub4e4\uacfc \ub9e4\uce6d\ub429\ub2c8\ub2e4.<br>"
    +"\ucc28\ub2e8 \uba85\ub839\uc5b4: /\ucc28\ub2e8 \ub2c9\ub124\uc784<br>"
    +"</font>";
  /**
   * Time in milliseconds of the last chat that passed the rate check. Starting at 0 lets the first
   * message through.
   */
  private long lastChatTime=0;

  /**
   * These fields are written by the timer thread from key-7 lines and read by the runnable that
   * updates the views.
   */
  private int totalConnectorNumber = 0;
  private int waitingPlayerNumber = 0;
  private int waitingNumber = 0;
  private int rankPoint = 0;
  private int ranking = 0;
  private int totalUserNumber = 0;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.lounge_main);
    adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
    LinearLayout layout = (LinearLayout)findViewById(R.id.lounge_main);
    layout.addView(adView, 0);
    adView.loadAd(new AdRequest());

    loungeInfoView[0]=(TextView)findViewById(R.id.lounge_info1);
    loungeInfoView[1]=(TextView)findViewById(R.id.lounge_info2);
    loungeInfoView[2]=(TextView)findViewById(R.id.lounge_info3);
    loungeInfoView[3]=(TextView)findViewById(R.id.lounge_info4);
    loungeChatScroll=(ScrollView)findViewById(R.id.lounge_chat_scroll);
    loungeChatView=(TextView)findViewById(R.id.lounge_chat);
    loungeChatInput=(EditText)findViewById(R.id.lounge_chat_input);

    // These texts stay as placeholders until the first key-7 line arrives.
    loungeInfoView[0].setText("\ub3d9\uc811\uc790 0\uba85");
    loungeInfoView[1].setText("\ub300\uae30\uc5f4 0\uba85 \uc911 0\ubc88");
    loungeInfoView[2].setText("\ub7ad\uc810 1200");
    loungeInfoView[3].setText("\ub7ad\ud0b910000\uc704(\uc0c1\uc704 99.99%)");
    loungeChatView.setText(Html.fromHtml(chatHistory));
    final Button startGameButton=(Button)findViewById(R.id.start_game_button);
    startGameButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The label and the flag switch before the send. If the send fails, the toggle has
          // already flipped when the disconnect dialog appears.
          if(hasToStartGame) {
            hasToStartGame=false;
            startGameButton.setText("\ucde8\uc18c\ud558\uae30");
            if(!clientTask.send("4")) onDisconnect();
          }
          else {
            hasToStartGame=true;
            startGameButton.setText("\ucc38\uc5ec\ud558\uae30");
            if(!clientTask.send("6")) onDisconnect();
          }
        }
    });
    Button sendButton=(Button)findViewById(R.id.lounge_send_button);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String chatStr=loungeChatInput.getText().toString();
        // An empty input splits to [""], so it goes to the chat branch. "/cmd a b" gives three
        // tokens, and a double space adds an empty token; both fail the length check.
        String[] splitMsg=chatStr.split(" ");
        // The block command is handled only locally. It needs exactly one name token, which is
        // appended to the shared blockedPlayerNames list, and nothing is sent to the server.
        if(splitMsg[0].equals("/\ucc28\ub2e8")) {
          if(splitMsg.length!=2)
            addChatHistory(2, "\ucc28\ub2e8 \uba85\ub839\uc5b4\ub97c"
                          + " \uc798\ubabb \uc785\ub825\ud558\uc168\uc2b5\ub2c8\ub2e4."
                          + " \uc608) /\ucc28\ub2e8 \ub2c9\ub124\uc784");
          else {
            clientTask.blockedPlayerNames.add(splitMsg[1]);
            addChatHistory(2, splitMsg[1]+"\ub2d8\uc744 \ucc28\ub2e8\ud558\uc600\uc2b5\ub2c8\ub2e4.");
          }
          chatUpdate();
        }
        else {
          // Chat is refused only above 100 connectors, so at exactly 100 it is still allowed.
          if(totalConnectorNumber>100) {
            addChatHistory(2,
              "\ub3d9\uc811\uc790\uac00 100\uba85\uc774\uc0c1\uc77c \ub54c\ub294"
                    + " \ub300\uae30\uc2e4\uc5d0\uc11c \ucc44\ud305\uc744 \ud560 \uc218"
                    + " \uc5c6\uc2b5\ub2c8\ub2e4.\n");
            chatUpdate();
          }
          else {
            long curTime=(new Date()).getTime();
            // Example: lastChatTime 10000 and curTime 11500 give 12000 > 11500, so the message is
            // rejected. The early return keeps the typed text in the input.
            if(lastChatTime+2000>curTime) {
              addChatHistory(2,"\ucc44\ud305\uc740 2\ucd08\uc5d0 \ud55c \ubc88\ub9cc"
                             + " \ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.");
              chatUpdate();
              return;
            }
            // The timestamp is set before sending, so a failed send still counts toward the
            // 2-second limit.
            lastChatTime=curTime;
            if(!clientTask.send("3 "+chatStr)) onDisconnect();
          }
        }
        // Reached after the block command, the over-100 notice or a sent chat. Only the rate-limit
        // path skips clearing the input.
        loungeChatInput.setText("");
      }
    });
    
    timer=new Timer();
    task=new TimerTask() {
      @Override
      public void run() {
        // Only one queued line is handled per tick, so at most about ten lines a second are
        // drained.
        if(clientTask!=null && clientTask.hasReceivedMsg()) {
          String msg=clientTask.getReceivedMsg();
          if(msg==null || msg.length()<=0)
            return;
          Log.i("lounge",msg);

          String[] splitMsg=msg.split(" ");
          // A non-numeric first token throws here on the Timer's thread, which ends that thread
          // and stops polling. Keys other than 3, 4 and 7 fall through and are ignored.
          int key=Integer.parseInt(splitMsg[0]);
          switch(key) {
            case 3: {
              // The sender name runs from index 4 up to the first colon, which assumes
              // one-character key and type tokens, as in "3 1 name:text". A blocked sender's line
              // is dropped by returning from run().
              if(msg.indexOf(':')>0) {
                String name=msg.substring(4,msg.indexOf(':'));
                for(int i=0; i<clientTask.blockedPlayerNames.size(); i++) {
                  if(clientTask.blockedPlayerNames.get(i).equals(name))
                    return;
                }
              }
              // The second token picks the color in addChatHistory. Example: "3 1 name:hi" adds
              // "name:hi" with type 1's color.
              addChatHistory(Integer.parseInt(splitMsg[1]),msg.substring(4));
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  chatUpdate();
                }
              });
              break;
            }
            // Cancelling from inside run lets this tick finish but takes no further lines. Lines
            // still queued stay in the shared task for the next screen.
            case 4: {
              timer.cancel();
              timer.purge();
              Intent intentMain=
                        new Intent(LoungeActivity.this,GameActivity.class);
              startActivity(intentMain);
              finish();
              break;
            }
            case 7: {
              waitingPlayerNumber=Integer.parseInt(splitMsg[1]);
              // The +1 turns the received position into a one-based number. Example: "7 12 0 150
              // 1300 25 1000" gives 12 waiting, position 1, 150 connectors, 1300 points, rank 25
              // and total 1000.
              waitingNumber=Integer.parseInt(splitMsg[2])+1;
              totalConnectorNumber=Integer.parseInt(splitMsg[3]);
              rankPoint=Integer.parseInt(splitMsg[4]);
              ranking=Integer.parseInt(splitMsg[5]);
              totalUserNumber=Integer.parseInt(splitMsg[6]);
              runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    loungeInfoView[0].setText("\ub3d9\uc811\uc790 "+totalConnectorNumber+"\uba85");
                    loungeInfoView[1].setText("\ub300\uae30\uc5f4 "+waitingPlayerNumber+"\uba85 \uc911 "+(
                                      waitingNumber<0?"-":waitingNumber)+"\ubc88");
                    loungeInfoView[2].setText("\ub7ad\uc810 "+rankPoint);
                    // Integer division truncates: rank 25 of 1000 gives 2500/1000 = 2, so 2
                    // percent is shown.
                    loungeInfoView[3].setText("\ub7ad\ud0b9 "+ranking+"\uc704(\uc0c1\uc704 "+(
                                   ranking*100/totalUserNumber)+"%)");
                  };
              });
              break;
            }
          }
        }
      }
    };
    timer.schedule(task,100,100);
  }
  
  private void onDisconnect() {
    // The dialog is not cancelable, so the confirm button is the only way out: it stops polling
    // and returns to MainActivity with the client dropped, so that a new login gets a fresh task.
    AlertDialog alt_bld=new AlertDialog.Builder(this).create();
    
    alt_bld.setMessage("\uc811\uc18d\uc774 \ub04a\uc5b4\uc84c\uc2b5\ub2c8\ub2e4.");
    alt_bld.setCancelable(false);
    alt_bld.setButton("\ud655\uc778", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        timer.cancel();
        timer.purge();
        clientTask.close();
        clientTask.reset();
        Intent intentMain=
                new Intent(LoungeActivity.this,MainActivity.class);
        startActivity(intentMain);
        finish();
      }
    });
    alt_bld.show();
  }

  /**
   * Synchronized because the timer thread and the UI thread both append. The text is HTML-escaped
   * first so that markup in a message shows as plain text. A type outside 0 to 3 appends nothing.
   */
  private synchronized void addChatHistory(int chatType,String msg) {
    msg=TextUtils.htmlEncode(msg);
    switch(chatType) {
      case 0: chatHistory+=msg+"<br>";break;
      case 1: chatHistory+="<font color=#800080>"+msg+"</font><br>";break;
      case 2: chatHistory+="<font color=#005A00>"+msg+"</font><br>";break;
      case 3: chatHistory+="<font color=#A52A2A>"+msg+"</font><br>";break;
    }
  }

  /**
   * Must run on the UI thread. The scroll is posted so that it runs after the new text has been
   * laid out and the bottom is really reached.
   */
  private void chatUpdate() {
    loungeChatView.setText(Html.fromHtml(chatHistory));
    loungeChatScroll.post(new Runnable() {
      @Override
      public void run() {
        loungeChatScroll.fullScroll(ScrollView.FOCUS_DOWN);
      }
    });
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch(keyCode) {
      case KeyEvent.KEYCODE_BACK: {
        // Back always asks for confirmation first. Choosing no just closes the dialog and the
        // lounge stays open.
        String alertTitle=getResources().getString(R.string.app_name);
        new AlertDialog.Builder(this)
          .setTitle(alertTitle)
          .setMessage("\uc885\ub8cc\ud558\uaca0\uc2b5\ub2c8\uae4c?")
          .setPositiveButton("\uc608", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              if(clientTask!=null) {
                clientTask.close();
                clientTask.reset();
                // After the client is stopped and the singleton is cleared, cancel(true) also
                // interrupts the background thread that is running the client.
                clientTask.cancel(true);
              }
              moveTaskToBack(true);
              finish();
            }
          })
          .setNegativeButton("\uc544\ub2c8\uc624", null)
          .show();
        break;
      }
    }
    // Only back is consumed; other keys go on to the default handling.
    return keyCode==KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
  }

  // A closed or recreated screen stops polling, so it takes no line from the next one.
  @Override
  protected void onDestroy() {
    timer.cancel();
    super.onDestroy();
  }

}
