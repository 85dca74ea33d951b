/*
 * MIDlet entry point: the constructor builds GameData and the GameState2 canvas and runs the
 * canvas on its own thread, startApp shows the canvas and pauseApp passes the pause on through
 * hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Tribe extends MIDlet/*实现MIDP中的Java应用程序的操作接口*/{
	public static String version="";		
	public GameData data;
	public static GameState2 canvas=null;
	public Display display=null;
	public Thread gameThread=null;
	public static boolean ready;
	public Tribe(){
    	data=new GameData();
    	GameData.printNotice();
		canvas=new GameState2(this);//建立GameState2类的手机界面屏幕类对象（canvas）
		display=Display.getDisplay(this);//获取显示对象
 		gameThread=new Thread(canvas);//把canvas装到线程里
		gameThread.start();//线程开启，就是执行canvas里面的run()方法。
   	}

	public void startApp(){//开始或重新开始应用程序 
		display.setCurrent(canvas);//选择Displayable 作为当前显示
	}	
	public void pauseApp() {
		canvas.hideNotify();
	}/*暂停游戏*/
	public void destroyApp(boolean unconditional) {}/*实现销毁的方法*/
}
