package kr.galrovel.galrovel;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

/**
 * One line-based TCP connection to the game server. run() connects, sends its arguments as the
 * first line and hands every line it reads to the listener until the server closes or
 * stopClient() is called.
 */
public class TCPClient {
  // 서버 주소 설정. 기본값은 이 기기의 9000번 포트
  public static String serverHost=System.getProperty("galrovel.host","localhost");
  public static int serverPort=Integer.getInteger("galrovel.port",9000);

  private OnMessageReceived listener;
  private volatile Socket socket;
  private volatile PrintWriter out;

  public interface OnMessageReceived {
    public void messageReceived(String message);
  }

  public TCPClient(OnMessageReceived listener) {
    this.listener=listener;
  }

  public boolean sendMessage(String message) {
    if(out==null) return false;
    out.println(message);
    // checkError flushes and reports whether any write has failed.
    return !out.checkError();
  }

  public void stopClient() {
    try {
      if(socket!=null) socket.close();
    } catch(IOException e) {
      Log.e("TCP","close",e);
    }
  }

  // Blocks while connected. A refused connection just returns.
  public void run(String protocol,String id,String hashedPassword) {
    try {
      socket=new Socket(serverHost,serverPort);
      out=new PrintWriter(new OutputStreamWriter(socket.getOutputStream(),"UTF-8"),true);
      BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream(),"UTF-8"));
      sendMessage(protocol+" "+id+" "+hashedPassword);
      String line;
      while((line=in.readLine())!=null)
        listener.messageReceived(line);
    } catch(IOException e) {
      Log.e("TCP","run",e);
    } finally {
      stopClient();
    }
  }
}
