package kr.galrovel.galrovel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

	ClientTask clientTask = null;
	AlertDialog alt_bld = null;
	private AdView adView;
	Timer timer = null;
	// 연결 실패 팝업을 늦게 띄우는 핸들러와, 응답이 오면 닫을 연결 중 다이얼로그
	Handler handler = new Handler();
	Dialog connectingDialog = null;
	EditText loginIdInput, loginPwInput, joinIdInput, joinPwInput, joinPw2Input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must be called before setContentView; Android rejects window features once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		
		// Create an ad.
	    adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");

	    // Add the adView to it
	    LinearLayout ln = (LinearLayout) findViewById(R.id.login_main);
	    // Index 0 puts the banner at the top of the login layout.
	    ln.addView(adView, 0);

	    // Initiate a generic request to load it with an ad
	    adView.loadAd(new AdRequest());

		// UI요소 얻기
		loginIdInput = (EditText) findViewById(R.id.login_id);
		loginPwInput = (EditText) findViewById(R.id.login_pw);
		joinIdInput = (EditText) findViewById(R.id.join_id);
		joinPwInput = (EditText) findViewById(R.id.join_pw);
		joinPw2Input = (EditText) findViewById(R.id.join_pw2);
		Button loginButton = (Button) findViewById(R.id.login_button);
		
		// 로그인 이벤트 처리코드
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String loginID = loginIdInput.getText().toString();
				String loginPW = loginPwInput.getText().toString();

				// 아이디와 비밀번호를 적합성 검사
				if (!isValidId(loginID) || !isValidPassword(loginPW))
					return;
				
				// 연결 중 다이얼로그 시작
				final AlertDialog alt_bld2 = new AlertDialog.Builder(
						MainActivity.this).create();
				// This dialog is held in a local, not in alt_bld, so simplePopupDialog never
				// dismisses it. The server's answer or the 5000 ms timer does.
				alt_bld2.setMessage("연결 중...");
				alt_bld2.setCancelable(false);
				alt_bld2.show();
				timerDelayRemoveDialog(5000, alt_bld2);

				// 비밀번호를 암호화
				String hashedPassword;
				try {
					hashedPassword = getHash(loginPW);
				} catch (NoSuchAlgorithmException e) {
					simplePopupDialog("암호화 알고리즘을 지원하지 않습니다.");
					e.printStackTrace();
					// Returning here leaves the progress dialog up until the 5000 ms timer removes
					// it.
					return;
				} catch (UnsupportedEncodingException e) {
					simplePopupDialog("UTF-8 인코딩을 지원하지 않습니다.");
					e.printStackTrace();
					return;
				}
				// 전역으로 정의된 ClientTask 인스턴스에 접근
				clientTask = ClientTask.getInstance();

				// 정보를 패킷으로 만들어 메시지로 보냄. 프로토콜 1
				clientTask.execute("1", loginID, hashedPassword);
			}
		});
		
		// 가입하기 버튼 클릭 이벤트 처리 코드
		Button joinButton = (Button) findViewById(R.id.join_button);
		joinButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String joinID = joinIdInput.getText().toString();
				String joinPW = joinPwInput.getText().toString();
				String joinPW2 = joinPw2Input.getText().toString();

				// 아이디와 비밀번호를 적합성 검사
				if (!isValidId(joinID) || !isValidPassword(joinPW))
					return;

				// 비밀번호 확인문자열과 일치 확인
				if (!joinPW.equals(joinPW2)) {
					simplePopupDialog("비밀번호란과 비밀번호 확인란에 입력한 비밀번호가 다릅니다.");
					return;
				}
				
				// 연결 중 다이얼로그 시작
				if(alt_bld != null)
				{
					alt_bld.dismiss();
					alt_bld = null;
				}
				alt_bld = new AlertDialog.Builder(MainActivity.this).create();
				alt_bld.setMessage("연결 중...");
				alt_bld.setCancelable(false);
				alt_bld.show();
				timerDelayRemoveDialog(5000, alt_bld);

				// 비밀번호를 암호화
				String hashedPassword;
				try {
					hashedPassword = getHash(joinPW);
				} catch (NoSuchAlgorithmException e) {
					simplePopupDialog("암호화 알고리즘을 지원하지 않습니다.");
					e.printStackTrace();
					return;
				} catch (UnsupportedEncodingException e) {
					simplePopupDialog("UTF-8 인코딩을 지원하지 않습니다.");
					e.printStackTrace();
					return;
				}
				// 전역으로 정의된 ClientTask 인스턴스에 접근
				clientTask = ClientTask.getInstance();

				// 정보를 패킷으로 만들어 메시지로 보냄. 프로토콜 2
				clientTask.execute("2", joinID, hashedPassword);
			}
		});

		// 메시지 수신을 위한 틱 발생 생성자
		timer = new Timer();

		// 타이머 틱 하나가 받았으면 발생할 일들
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// clientTask가 만들어진 후라면
				if (clientTask != null) {
					// 메시지가 수신된 상태라면
					if (clientTask.hasReceivedMsg()) {
						// 수신된 패킷을 가져옴
						String receivedPacket = clientTask.getReceivedMsg();
						// 패킷이 없거나 길이가 0 이하라면 처리할 것이 없음
						if (receivedPacket == null
								|| receivedPacket.length() <= 0)
							return;
						Log.i("login", receivedPacket);
						// 패킷에 있는 값들에 대해 띄어쓰기를 기준으로 배열에 쪼갬.
						String[] items = receivedPacket.split(" ");
						// 첫번째는 프로토콜을 의미
						int protocol = Integer.parseInt(items[0]);
						// 1번 프로토콜은 로그인 관련한 프로토콜임.
						if (protocol == 1) {
							// 응답이 왔으므로 연결 중 다이얼로그를 닫고 연결 실패 팝업은 취소
							runOnUiThread(new Runnable() {
								public void run() {
									handler.removeCallbacksAndMessages(null);
									connectingDialog.dismiss();
								}
							});
							// 2번째의 값기준으로 경우를 나눔. 각각의 경우는 상태를 의미
							switch (Integer.parseInt(items[1])) {
							// 1은 로그인 성공 상태임.
							case 1:
								// 메인으로 전환하기 위한 인텐트 객체 생성
								Intent intentMain = new Intent(
										MainActivity.this, LoungeActivity.class);
								// 시간 발생 객체 중단.
								timer.cancel();
								timer.purge();
								// 액티비티 전환 및 메인 액티비티 종료
								startActivity(intentMain);
								finish();
								break;
							// 2는 접속에 실패한 상태임.
							case 2:
								// UI 스레드에서 팝업 표시
								runOnUiThread(new Runnable() {
									public void run() {
										simplePopupDialog("접속 실패");
									}
								});
								// 클라이언트 종료
								clientTask.close();
								clientTask.reset();
								break;
							// 3은 예전 클라이언트라는... 임
							case 3:
								// UI 스레드에서 팝업 표시
								runOnUiThread(new Runnable() {
									public void run() {
										simplePopupDialog("예전 버전 클라이언트입니다. http://game-blog.example/을 방문해주세요.");
									}
								});
								// 클라이언트 종료
								clientTask.close();
								clientTask.reset();
								break;
							// 4는 회원가입 아이디 중복이라는... 임
							case 4:
								// UI 스레드에서 팝업 표시
								runOnUiThread(new Runnable() {
									public void run() {
										simplePopupDialog("이미 존재하는 아이디입니다.");
									}
								});
								// 클라이언트 종료
								clientTask.close();
								clientTask.reset();
								break;
							// 5도 이미 로그인 되어있는 아이디라는... 임
							case 5:
								// UI 스레드에서 팝업 표시
								runOnUiThread(new Runnable() {
									public void run() {
										simplePopupDialog("이미 로그인되어 있는 아이디입니다. 게임 중에 튕긴 경우 해당 게임이 끝난 뒤에 접속하실 수 있습니다.");
									}
								});
								// 클라이언트 종료
								clientTask.close();
								clientTask.reset();
								break;
							// 6은 비밀번호 틀림
							case 6:
								// UI 스레드에서 팝업 표시
								runOnUiThread(new Runnable() {
									public void run() {
										simplePopupDialog("비밀번호가 틀렸습니다.");
									}
								});
								// 클라이언트 종료
								clientTask.close();
								clientTask.reset();
								break;
							}
						}
					}
				}
			}
		};

		// 1초 뒤에 타이머를 시작하고 100밀리세컨드 마다 틱을 발생시켜, task를 실행.
		timer.schedule(task, 1000, 100);
	}
	
	// 광고 끄기, 수신 체크 중단
	public void onDestroy() {
	    adView.destroy();
	    timer.cancel();
	    super.onDestroy();
	}
	
	// 옵션메뉴용 함수 손대지 말 것
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	// 백키 처리용 함수. 게임 종료 전에 물어봐서 확실하게 종료하도록
	@Override
     public boolean onKeyDown(int keyCode, KeyEvent event){
          // Only Back is consumed; other keys go on to the default handling.
          switch(keyCode){
          case KeyEvent.KEYCODE_BACK:
        	  String alertTitle = getResources().getString(R.string.app_name);
               new AlertDialog.Builder(this)
               .setTitle(alertTitle)
               .setMessage("종료하겠습니까?")
               .setPositiveButton("예", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                         // clientTask stays null until a login or join click, so exiting before
                         // either skips the client shutdown.
                         if (clientTask != null) {
                     		clientTask.close();
                    		clientTask.reset();
                     		clientTask.cancel(true);
                     	}
                 		moveTaskToBack(true);
                 		finish();
                    }
               })
               .setNegativeButton("아니오", null)
               .show()
               ;
               break;
          }
          return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
     }
	
	// 문자열에 대한 해시를 반환하는 함수
	private String getHash (String in) throws NoSuchAlgorithmException, UnsupportedEncodingException{
		// The digest is written as each byte's unsigned decimal value, joined with no separator or
		// padding, so the result is 32 to 96 digits long. For example, bytes 0x0A and 0xFF give
		// "10255". The receiving side must build the same string to compare.
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		messageDigest.reset();
		byte[] hash = messageDigest.digest(in.getBytes("UTF-8"));
		String ret = "";
		for(int i=0; i<hash.length; i++)
			ret += hash[i]&0xff;
		return ret;
	}
	
	// 아이디 적합성 검사. 한글, 알파벳, 숫자로 최소 3자 이상 8글자 이하여야 되며, 숫자로 시작할 수 없음.
	private boolean isValidId(String in) {
		// Both length checks run before charAt(0), so an empty string is rejected here and never
		// reaches the first-character test.
		if(in.length() < 3)
		{
			simplePopupDialog("아이디는 최소 3글자는 되어야 합니다.");
			return false;
		}
		if(in.length() > 8)
		{
			simplePopupDialog("아이디는 8글자를 넘지 못합니다.");
			return false;
		}
		// Character.isDigit accepts any Unicode decimal digit, not only ASCII 0-9. Letters are
		// limited to the ranges in isKorean and isAlphabet.
		for (int i = 0; i < in.length(); i++)
			if (!isKorean(in.charAt(i)) && !isAlphabet(in.charAt(i))
					&& !Character.isDigit(in.charAt(i)))
			{
				simplePopupDialog("아이디는 한글과 알파벳, 숫자만으로 구성되어야 합니다.");
				return false;
			}
		if(Character.isDigit(in.charAt(0)))
		{
			simplePopupDialog("아이디의 첫 글자가 숫자이면 안 됩니다.");
			return false;
		}
		return true;
	}

	// 비밀번호 적합성 검사. 알파벳, 숫자로 최소 6자 이상 15자 이하여야 되며, 숫자로 시작할 수 없음.
	private boolean isValidPassword(String in) {
		// As in isValidId, the length checks come first, so charAt(0) below always has a
		// character.
		if(in.length() < 6)
		{
			simplePopupDialog("패스워드는 최소 6글자는 되어야 합니다.");
			return false;
		}
		if(in.length() > 15)
		{
			simplePopupDialog("패스워드는 15글자를 넘지 못합니다.");
			return false;
		}

		for (int i = 0; i < in.length(); i++)
			if (!isAlphabet(in.charAt(i))
					&& !Character.isDigit(in.charAt(i)))
			{
				simplePopupDialog("패스워드는 알파벳과 숫자만으로 구성되어야 합니다.");
				return false;
			}
		if(Character.isDigit(in.charAt(0)))
		{
			simplePopupDialog("패스워드의 첫 글자가 숫자이면 안 됩니다.");
			return false;
		}
		return true;
	}
	
	// 한글 적합성 확인. 완성형 글자와 호환용 자모를 한글로 판정
	private boolean isKorean(char ch) {
		// 가~힣은 완성형 글자 범위, 그 외는 호환용 자모 범위
		if ((ch < 0x0AC00 || ch > 0x0D7A3) &&
			 (ch < 0x03131 || ch > 0x0318E))
			return false;
		else
			return true;
	}
	
	// 영문 알파벳만 추출하기 위한 적합성 확인. 영문 알파벳이 아니면 false, 맞으면 true
	private boolean isAlphabet(char ch) {
		if ((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z'))
			return false;
		else
			return true;
	}
	
	// 간단한 정보를 표시하는 팝업을 띄우는 메서드
	private void simplePopupDialog(String msg) {
		// Only one popup is tracked at a time. Any earlier one is dismissed before the new one is
		// shown.
		if(alt_bld != null)
		{
			alt_bld.dismiss();
			alt_bld = null;
		}
		alt_bld = new AlertDialog.Builder(this).create();
		alt_bld.setMessage(msg);
		alt_bld.setCancelable(false);
		alt_bld.setButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// 팝업만 닫힘
			}
		});
		alt_bld.show();
	}

	// 주어진 다이얼로그를 주어진 밀리초 단위의 시간 후에 지우고 연결 실패 팝업을 띄움. 그 전에 응답이 오면 취소됨.
	public void timerDelayRemoveDialog(long time, final Dialog d) {
		connectingDialog = d;
		handler.postDelayed(new Runnable() {
			public void run() {
				try {
					d.dismiss();
					if (alt_bld != null)
					{
						alt_bld.dismiss();
						alt_bld = null;
					}
					alt_bld = new AlertDialog.Builder(MainActivity.this)
							.create();
					alt_bld.setMessage("연결 실패..");
					alt_bld.setCancelable(false);
					alt_bld.setButton("확인",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									clientTask.close();
									clientTask.reset();
									alt_bld.dismiss();
									alt_bld = null;
								}
							});
					alt_bld.show();
				} catch (Exception e) {
					Log.e("Connect", "Connect");
				}
			}
		}, time);

	}
}
