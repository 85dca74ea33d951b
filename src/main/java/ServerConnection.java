/*
 * Background thread that batches queued requests into one HTTP POST and hands each reply block to
 * the object that sent the matching request. enqueue and sendIfNotPending add requests keyed by a
 * sequence number and wake the thread; run posts the whole queue, then matches each block's
 * sequence byte to its handler, or to the shared listener for pushed data. onTick, called from
 * outside, replaces a stalled connection and repeats idle polls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ServerConnection extends Thread implements Protocol {
	public static int failCount = 0;
	public byte state=4;/*4空闲，1发送中，3等待*/
	public static FlagHandler listener;
	public LruCache sendQueue;
	public Hashtable pending;
	public Drawable handler;
	public static boolean retrying;
	/**
	 * Index of the fallback address that last produced a reply; -1 until one has, and shared by
	 * later connections.
	 */
	public static byte savedRetry = -1;

	public boolean stopped;
	public static byte seqNo=0x02;
	public HttpConnection connection;
	public DataOutputStream outStream;
	public DataInputStream inStream;
	public long lastSendTime;
	
	public String url = "";
	public String path = "";
	public String host = "";
	public int serverType;
	
	public byte retryIndex;
	public String[] urls;
	public static String defaultUrl;/*默认URL */

	public ServerConnection(FlagHandler l,int type) {
		this(l, type, defaultUrl);
	}

	/** Also the constructor HttpRequest aims at its own address. */
	ServerConnection(FlagHandler l,int type,String address) {
		serverType=type;
		sendQueue = new LruCache();
		pending = new Hashtable(16);
		listener=l;
		setUrl(address);
		start();
	}

	/**
	 * Only while retrying, steps through at most the first three fallback addresses, then keeps
	 * the last one set.
	 */
	private void retryNext() {
		if (retrying) {
			retryIndex++;
			if (retryIndex < 3)
				setUrl(urls[retryIndex]);
		}
	}

	public ServerConnection(FlagHandler l,int type, LruCache queue, Hashtable requests,String[] fallbackUrls) {
		sendQueue = queue;
		pending = requests;
		serverType=type;
		listener=l;
		if (savedRetry == -1)
			retrying = true;
		else
			retryIndex = savedRetry;
		urls=fallbackUrls;
		setUrl(urls[retryIndex]);
		start();
	}
	
	private void setUrl(String address) {
		int slash = address.indexOf("/", 7);
		if (slash != -1) {
			url = address.substring(7, slash);
			path = address.substring(slash, address.length());
			/*这几类请求经网关代理发送*/
			if(serverType==12
					||serverType==10
					||serverType==2
					||serverType==14){
				// The real host is kept for the X-Online-Host header while the request itself goes
				// to a fixed gateway address.
				host = url;
				url = "http://" + "10.0.0.172:80" + path;
			}else
				url = "http://" + url + path;
		}
		GameState2.loadingFlag = false;
	}

	public synchronized final void shutdown() {
		stopped = true;
		sendQueue.clear();
		pending.clear();
		notify();
	}
	
	private void countFailure(){
		// The eleventh failure in a row shows the restart notice and ends the loop; failCount
		// returns to zero whenever a reply block arrives.
		if(++failCount>10){
			GameState2.loadingFlag = false;
			GameState2.addDialog(-100,1,"网络信号中断，请重新启动游戏.",-1);
			stopped=true;
		}
	}

	public final void run() {
		while (!stopped) {
			try {
				synchronized (this) {
					if (sendQueue.size == 0) {
						Thread.yield();
						wait();
					}
				}
				if(stopped)break;
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				connection = (HttpConnection) Connector.open(url);
				if(serverType==12
						||serverType==10
						||serverType==2
						||serverType==14)
					connection.setRequestProperty("X-Online-Host", host);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Connection", "Keep-Alive");
				outStream = new DataOutputStream(body);
				Object [][] queued = sendQueue.snapshot();
				for (int i = 0; i < queued.length; i++) {
					// Walks the snapshot from its last row to its first; each row is {sequence
					// byte, command, handler} as built by enqueue, written in that order.
					Object[] request = (Object[]) queued[queued.length - 1 - i][1];
					int cmd = ((Integer) request[1]).intValue();
					outStream.writeByte(((Byte) request[0]).byteValue());
					outStream.writeByte(cmd);
					try{
						((Drawable) request[2]).writeTo(cmd, outStream);
					}catch (Exception e) {
						GameState2.addDialog(-1,1,
								"解包错误 cmd:"+cmd +" "+ e, -1);
						throw e;
					}
				}
				DataOutputStream post = connection.openDataOutputStream();
				post.write(Protocol.header, 0, 8);
				post.write(0x81);
				post.writeUTF("");
				post.writeUTF("1."+Tribe.version);
				byte[] bodyBytes = body.toByteArray();
				
				state=1;
				post.writeShort(bodyBytes.length);
				post.write(bodyBytes, 0, bodyBytes.length);
				post.close();
				body.close();		
				outStream.close();
				outStream=null;
				state=3;
				int resCode = connection.getResponseCode();
				if (resCode != HttpConnection.HTTP_OK) {
					sleep(2000);
					retryNext();
					continue;
				}
				inStream = connection.openDataInputStream();
				// Counted before any block is read, so a reply with no blocks still adds a
				// failure.
				countFailure();
				// Each block starts with one byte that is read and dropped, then a two-byte length
				// and the block itself; end of stream ends the loop.
				while (inStream.read()>-1) {
					short len = inStream.readShort();
					byte[] block = new byte[len];
					inStream.readFully(block);
					DataInputStream blockIn = new DataInputStream(new ByteArrayInputStream(block));
					byte seq = blockIn.readByte();
					failCount=0;
					// Sequence -1 marks data the server pushed on its own; enqueue never uses it
					// because its numbers run from 2 to 127.
					if (seq == -1) {
						handler=listener;
					} else {
						Object[] sent = (Object[]) sendQueue.remove(new Byte(seq));
						// A reply for a sequence no longer queued stops reading; connections of
						// type below 10 also shut down.
						if (sent == null) {
							if (GameState2.networkMode == 1&&serverType==2)GameState2.networkMode=serverType;
							if (serverType < 10)
								shutdown();
							break;
						}
						handler = (Drawable) sent[2];
						pending.remove(sent[1]);
						listener.setFlag(((Integer) sent[1]).intValue(),false);
					}
					if (blockIn.readByte() == 0) { // status 0: no response id or body follows
						continue;
					}
					int responseId = blockIn.read();
					if(responseId<0)throw new EOFException();
					if (responseId > 226) {
						handler = listener;
					} else {
						if (GameState2.networkMode < 10) {
							if (GameState2.networkMode == 2) {
								if (serverType >= 10)GameState2.networkMode = serverType;
							} else {
								GameState2.networkMode = serverType;
							}
							if (responseId == 150)
								GameState2.activeConnection = this;
						}
					}
					// The first reply while probing fixes the working address for connections
					// built later.
					if (retrying) {
						retrying = false;
						savedRetry = retryIndex;
					}
					handler.readFrom(responseId, blockIn);
				}
			} catch (IOException e) {
				// A failed post counts as a failure and waits like a refused one, so an unreachable
				// network ends in the restart notice instead of posting again at once forever.
				countFailure();
				try { sleep(2000); } catch (InterruptedException ie) { }
				retryNext();
			} catch (Exception e) {
				retryNext();
			}finally{
				try {
					if (null != inStream) {
						inStream.close();
						inStream = null;
					}
				} catch (Exception e) {
				}
				if (retryIndex < 3) {
					if (retrying) {
						continue;
					}
				}
				try {
					if (null != connection) {
						connection.close();
						connection = null;
					}
				} catch (Exception e) {
				}
			}
		}
	}

	public synchronized final void enqueue(Drawable h,int cmd) {
		sendQueue.put(new Byte(seqNo), new Object[] { new Byte(seqNo),new Integer(cmd) ,h});
		// Numbers wrap from 127 back to 2, e.g. 126, 127, 2, 3, so 0, 1 and negative values never
		// tag a request.
		seqNo = seqNo == 127 ? 0x02 : (byte) (seqNo + 1);
		notify();
	}

	public final void sendIfNotPending(Drawable h,int cmd){
		// pending is keyed by command, so a second request for a command still awaiting its reply
		// is not queued; the flag set here is cleared when that reply arrives.
		Object previous = pending.put(new Integer(cmd), h);
		if( previous == null) {
			enqueue(h,cmd);
			listener.setFlag(cmd,true);
		}
	}
	
	public final void onTick(int mode,long now){
		// States 1 and 3 are stamped with the time and moved to 2 and 4; a post stuck in state 2
		// for 25 seconds is replaced by a new connection.
		if (state == 1||state==3) {
			lastSendTime=now;
			state++;
		}else if(state==2){
			if(now-lastSendTime >=25000){
				GameState2.pendingConnection=new ServerConnection(listener,serverType);
				shutdown();
			}
		}
		// Mode 0 sends on every tick; mode 6 sends only when idle, e.g. state 4 stamped at 10000
		// and now 13001 gives 3001 > 3000.
		if(mode==0||state==4&&mode==6&&now-lastSendTime>3000){ /*闲置的三秒后再次请求*/
			sendIfNotPending(listener, mode);
		}
	}
}
