/*
 * Runs an .imp presentation on its own thread and serves as the player's ImIsys callback, decoding
 * images into pixel buffers, playing audio, opening links and requesting redraws. start() spawns
 * run(), which opens the file through ImStreamFile and seeks to the launcher's bookmark. It then
 * loops: it snapshots the static key flags set by ImCanvas, dispatches them, steps the player and
 * sleeps for the delay the step returned, less the time the step took. The loop ends once m_thread
 * no longer refers to the running thread, which stop() arranges, and stopWait() polls m_running
 * until run() returns. The audio player, audio writer and redraw rectangle are static, so every
 * instance shares them.
 */
package com.garsavo.opmw.impatica.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.garsavo.opmw.constants.Path;
import com.garsavo.opmw.impatica.core.ImIplayer;
import com.garsavo.opmw.impatica.core.ImIrgb;
import com.garsavo.opmw.impatica.core.ImIstream;
import com.garsavo.opmw.impatica.core.ImIsys;
import com.garsavo.opmw.util.FileUtils;
import com.garsavo.opmw.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImController implements ImIsys, Runnable
{
	private static final String LOG_TAG = "ImController";
	private static final boolean DBG = false;
	
	public ImIplayer m_ip;

	/**
	 * run() keeps looping only while this still holds its own thread, so clearing it is the stop
	 * signal.
	 */
	volatile Thread m_thread;
	/**
	 * Set true by start() and cleared only when run() returns, including when the file fails to
	 * open.
	 */
	volatile boolean m_running;
	String m_file;

	Launcher m_parent;

	/**
	 * Set by ImCanvas's key handler and consumed at most once per loop pass.
	 */
	public static boolean left;
	public static boolean right;
	public static boolean up;
	public static boolean down;
	public static boolean next;
	public static boolean previous;
	public static boolean buttonUp;
	public static boolean buttonDown;
	
	public static AudioThread at;
	public static MediaPlayer mp;
	ImIrgb irgb;
	/**
	 * Redraw rectangle stored as corners, written by sysRedraw and read later on the UI thread, so
	 * a second call made before the runnable runs overwrites the first rectangle.
	 */
	static int redrawX1, redrawY1, redrawX2, redrawY2;
	
	Bitmap decodedBitmap;
	BitmapFactory.Options options = new BitmapFactory.Options();

	static int callbackCount;


	public ImController(Launcher parent, String file)
	{
		// The player calls back into this object through ImIsys.
		m_ip = new ImIplayer(this);
		m_ip.m_blacken = true;
		Logger.log("width will be "+m_ip.screenSize(Launcher.currentWidth, Launcher.currentHeight));

		m_parent = parent;
		m_file = file;
		at = new AudioThread();
	}

	/**
	 * Returns false when decoding yields null, throws, or runs out of memory; in the out-of-memory
	 * case a collection is requested. With inSampleSize 2, each decoded dimension is halved, so
	 * width and height must fit the sampled bitmap, or getPixels throws and the result is false.
	 */
	public boolean sysGetIrgb(ImIrgb irgb, byte[] data, int offset, int length, int width, int height, int inSampleSize)
	{
		boolean ok = true;
		try
		{    
			options.inPurgeable = true; 
			options.inSampleSize = inSampleSize;
			options.inInputShareable = true;
			decodedBitmap = BitmapFactory.decodeByteArray(data, offset, length, options);

			if(decodedBitmap != null)
			{
				decodedBitmap.getPixels(irgb.m_rgb, 0, width, 0, 0, width, height);
				// Recycling right after the copy frees the bitmap's pixel memory, because only the
				// copied ints are kept.
				decodedBitmap.recycle();
				decodedBitmap = null;
			}else
			{
				ok = false;
			}

		}catch(Exception e)
		{
			ok = false;
			Logger.log(e);
		}catch(OutOfMemoryError e)
		{
			ok = false;
			System.gc();
		}
		return ok;
	}

	public void buttonDown()
	{
		// The returned array holds x, y, width, height, and it is only logged.
		int[]buttonxywh = m_ip.selectNextButton();
		Logger.log("button up: "+buttonxywh[0]+", "+buttonxywh[1]+", "+buttonxywh[2]+", "+buttonxywh[3]);
	}

	public void buttonUp()
	{
		int[]buttonxywh = m_ip.selectPreviousButton();
		Logger.log("button up: "+buttonxywh[0]+", "+buttonxywh[1]+", "+buttonxywh[2]+", "+buttonxywh[3]);
	}

	/**
	 * start() is overridden and never calls Thread.start, so the work runs synchronously on the
	 * caller's thread, and the object can be reused for every clip. Each call writes data to a
	 * file called name under the audio directory, then replaces the shared player with one playing
	 * that file.
	 */
	public class AudioThread extends Thread {
		public String name = "";
		public byte[]data = null;

		public void start()
		{
			if(!FileUtils.ensureDirectory(Path.AUDIO_DIRECTORY))
			{
				return;
			}

			File dir = new File(Path.AUDIO_DIRECTORY);
			File file = new File(dir, name);
			try
			{
				// Canonical paths reject a name such as "../x" that would resolve outside the
				// audio directory.
				if(!isWithinDirectory(dir, file))
				{
					return;
				}
				FileOutputStream out = new FileOutputStream(file);
				try
				{
					out.write(data);
					out.flush();
				}finally
				{
					out.close();
				}
			}catch(Exception e)
			{
				Logger.log(e);
				return;
			}

			// Any previous clip's player is released before it is replaced, so only one plays at a
			// time.
			if(mp != null)
			{
				mp.release();
				mp = null;
			}
			mp = new MediaPlayer();
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try
			{
				mp.setDataSource(file.getAbsolutePath());
				mp.prepare();
			}catch(Exception e)
			{
				Logger.log(e);
				return;
			}
			mp.start();
			// The data is dropped only after playback starts; on an earlier failure it stays
			// referenced.
			data = null;
		}
	}

	private static boolean isWithinDirectory(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		// The trailing separator stops a sibling like /a/audio2/x from matching the base /a/audio.
		if(!base.endsWith(File.separator))
			base = base + File.separator;
		return target.startsWith(base);
	}

	/**
	 * Returns true even when nothing was played, e.g. after stop() has cleared at; length is not
	 * used.
	 */
	public boolean sysAudioNew(String path, int length, byte[]data)
	{
		boolean playback = true;
		AudioThread a = at;
		if(a != null)
		{
			a.name = path;
			a.data = data;
			a.start();
		}

		return playback;
	}

	public void sysAudioStop()
	{

		if(mp != null)
		{
			mp.release();
			mp = null;
		}
	}

	public boolean sysAudioBusy()
	{
		// Reports whether a player object exists, not whether it is still producing sound.
		return mp != null; 
	}

	public void sysGo(String p)
	{     
		String url = null;    	         	
		// indexOf(1) looks for the character with code 1, and the URL is the text after it; with
		// no such character the index is -1, so the whole string is used.
		url = p.substring(p.indexOf(1)+1); 
		Intent myIntent = new Intent(Intent.ACTION_VIEW);
		myIntent.setData(Uri.parse(url));
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With no receiver activity the link is silently ignored.
		if (m_parent.rec != null)
			m_parent.rec.startActivity(myIntent);
	}

	//Used to signal the view that changes have occurred.
	Runnable invalidator = new Runnable(){
		public void run(){
			try{ 
				Launcher.m_vc.invalidate(redrawX1, redrawY1, redrawX2, redrawY2);
			}catch(Exception e)
			{
				Logger.log(e);
			}
		}
	};

	public void sysRedraw(int x, int y, int width, int height)
	{
		redrawX1 = x;
		redrawY1 = y;
		// invalidate takes right and bottom edges, e.g. x=10 with width=30 gives right=40.
		redrawX2 = x+width;
		redrawY2 = y+height;
		// Views may only be invalidated on the UI thread, hence the post.
		if(m_parent != null)
			m_parent.runOnUiThread(invalidator);
	}

	public final void start()
	{
		// A second start() while a thread exists does nothing.
		if(m_thread == null)
		{
			m_running = true;
			m_thread
				= new Thread(this);
			m_thread.start();
		}
	}

	/**
	 * Releases audio, interrupts both threads, which wakes waitMs early, and clears m_thread so
	 * the loop exits at its next check. Because at becomes null, later sysAudioNew calls play
	 * nothing.
	 */
	public final void stop()
	{
		Logger.log("the thread is stopped");

		try{
			if(mp != null)
				mp.release();
			mp = null;
		}catch(IllegalStateException e)
		{
			mp = null;
		}

		try
		{
			if(m_thread != null)
				m_thread.interrupt();
		}catch(SecurityException sE)
		{
			//Ignore, just let run() fall through
		}
		try
		{
			if(at != null)
				at.interrupt();
		}catch(SecurityException sE)
		{
			//Ignore, just let run() fall through
		}
		m_thread = null;
		at = null;
		decodedBitmap = null;
	}

	/**
	 * Must not run on the presentation thread, because m_running clears only when run() returns,
	 * so it would wait forever.
	 */
	public void stopWait()
	{
		if(m_running)
		{
			stop();
			while(m_running)
				waitMs(10);
		}
	}

	public void run()
	{
		ImIstream dis = new ImStreamFile();

		if(!dis.open(m_file))
		{
			Log.d("impatica", "Cannot open .imp");
			m_running = false;
			return;
		}
		Log.d("impatica", "opened .imp");
		try
		{
			m_ip.open(dis);

			boolean dropped = false;
			Thread t = Thread.currentThread();
			// The starting frame comes from the saved bookmark, so playback resumes where it last
			// stopped.
			m_parent.bookmark = m_parent.timeUtils.getBookmark();

			//bookmark
			m_ip.m_filmgoframe = m_parent.bookmark; 
			// -1 ensures the first frame label always updates the bookmark.
			int oldframelabel = -1;

			while(t == m_thread)
			{
				// check Key events
				boolean kLeft = left, kRight = right, kUp = up, kDown = down;
				// Flags are copied to locals once, so each pass acts on one consistent set. When
				// both opposite keys are set, neither action runs, and both are cleared.
				boolean kNext = next, kPrevious = previous, kButtonUp = buttonUp, kButtonDown = buttonDown;
				if(kPrevious)
				{
					if(kNext)
						;
					else
						previous();
				}else
				{
					if(kNext)
					{
						if(kPrevious)
							;
						else
							next();
					}
				}

				if(kLeft)
				{
					if(kRight)
						;
					else
						scrollLeft();
				}else
				{
					if(kRight)
					{
						if(kLeft)
							;
						else
							scrollRight();
					}
				}

				if(kUp)
				{
					if(kDown)
						;
					else
						scrollUp();
				}else
				{
					if(kDown)
					{
						if(kUp)
							;
						else
							scrollDown();
					}
				}

				if(kButtonUp)
				{
					if(kButtonDown)
						;
					else
						buttonUp();
				}else
				{
					if(kButtonDown)
					{
						if(kButtonUp)
							;
						else
							buttonDown();
					}
				}

				// Only flags seen in the snapshot are cleared, so a press arriving after the
				// snapshot waits for the next pass.
				if(kLeft) left = false;
				if(kRight) right = false;
				if(kUp) up = false;
				if(kDown) down = false;
				if(kNext) next = false;
				if(kPrevious) previous = false;
				if(kButtonUp) buttonUp = false;
				if(kButtonDown) buttonDown = false;

				// step presentation
				long time1 
				= System.currentTimeMillis();
				int msecs = m_ip.step();
				int newframelabel = m_ip.currentFrameLabel;

				// bookmark
				if (oldframelabel != newframelabel)
				{
					Logger.log("Updating the bookmark position to "+newframelabel);
					oldframelabel = newframelabel;
					m_parent.bookmark = newframelabel;
				}
				// For example, a step asking for 100 ms that took 30 ms sleeps 70 ms; if it took
				// 700 ms, msecs is -600, below -500, so the pass is marked dropped and no sleep
				// happens.
				msecs -= (int)(System.currentTimeMillis()-time1);
				// After a dropped pass, the first pass with spare time runs a collection instead
				// of sleeping.
				if(dropped && msecs > 0)
				{
					System.gc();
					dropped = false;
				}else
				{
					if(msecs < -500)
						dropped = true;
					// pause for a while
					waitMs(msecs);
				}
			} 
		} 
		catch (Exception e)
		{ 
			Logger.log(e);
		}
		// Reached when the loop ends or an exception escapes, releasing stopWait().
		m_running = false;
	} 

	/**
	 * Zero or negative delays return at once, and an interrupt ends the sleep early.
	 */
	private static final void waitMs(int ms)
	{
		try{
			if(ms > 0)
				Thread.currentThread().sleep(ms);
		} catch(InterruptedException e){
			Logger.log(e);
		}
	}

	public void step()
	{
		m_ip.keypress('0');
	}

	public void scrollRight()
	{
		m_ip.keypress(6);
	}

	public void scrollLeft()
	{
		m_ip.keypress(4);
	}

	public void scrollUp()
	{
		m_ip.keypress(2);
	}

	public void scrollDown()
	{
		m_ip.keypress(8);
	}

	public void next()
	{
		// Requests a seek one frame forward, which the player applies on its next step.
		m_ip.m_seekrel = 1;
	}

	public void previous()
	{
		m_ip.m_seekrel = -1;      
	}

	public void zoom()
	{
		// Passes the negative of the current zoom, e.g. -2 when the zoom is 2.
		m_ip.zoom(-m_ip.m_zoom);
	}

	public void zoomIn()
	{
		m_ip.zoom(1);
	}

	public void zoomOut()
	{
		m_ip.zoom(-1);
	}

	public void exit()
	{
		stop();
		m_parent.exit();
	}

	public void button()
	{
		m_ip.button();
	}

	public void play()
	{
		m_ip.m_pausestate = 0;
		// Player errors such as an illegal state are logged, not thrown.
		try { if(mp != null) mp.start(); } catch
		(Exception e) { Logger.log(e); }
	}

	public void pause()
	{
		m_ip.m_pausestate = 5;
		try { if(mp != null && mp.isPlaying()) 
			mp.pause(); } catch (Exception e) { Logger.log(e);
		}
	}
}
