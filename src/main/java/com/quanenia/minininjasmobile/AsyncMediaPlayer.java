/*
 * Plays MP3 assets on a worker thread so callers never wait on MediaPlayer. The methods play,
 * stop, pause, resume and setVolume only queue a Job and wake the worker through the messenger
 * monitor. The run method drains the queue in order and sends each job to a private method that
 * works on the single MediaPlayer. init must be called once to start the thread, and jobs queued
 * before that wait. The completion callback restarts the track for repeats, and the error callback
 * queues a stop.
 */
package com.quanenia.minininjasmobile;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

class AsyncMediaPlayer implements Runnable, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum JobType {JOB_PLAY, JOB_STOP, JOB_RESUME, JOB_PAUSE, JOB_SET_VOLUME}
	
	/**
	 * Argument types depend on job_type: JOB_PLAY fills all three (String, Integer, Float),
	 * JOB_SET_VOLUME uses two Floats and the rest use none. run casts them back to these types.
	 */
	private class Job
	{
		public JobType job_type;
		public Object  job_arg;
		public Object  job_second_arg;
		public Object  job_third_arg;
		
		public Job(JobType type)
		{
			job_type = type;
			job_arg = null;
			job_second_arg = null;
		}
		
		public Job(JobType type, Object arg)
		{
			job_type = type;
			job_arg = arg;
			job_second_arg = null;
		}
		
		public Job(JobType type, Object arg, Object second_arg)
		{
			job_type = type;
			job_arg = arg;
			job_second_arg = second_arg;
		}
		
		public Job(JobType type, Object arg, Object second_arg, Object third_arg) {
			job_type = type;
			job_arg = arg;
			job_second_arg = second_arg;
			job_third_arg = third_arg;
		}		
	} // Job
	
	private KandMP3 origin;
	private ConcurrentLinkedQueue<Job> job_list;
	private Object messenger;
	private Thread thread;
	private MediaPlayer player;
	private AssetFileDescriptor afd;
	/**
	 * Kept across players so each MediaPlayer made by init_player starts at the last volume; both
	 * are 0.5 until changed.
	 */
	private float l_volume;
	private float r_volume;
	/**
	 * Remaining restarts after the current play: -1 loops forever and 0 plays once more no
	 * further.
	 */
	private int repeat;
	
	public AsyncMediaPlayer(KandMP3 p_origin)
	{
		this.origin = p_origin;
		thread = new Thread(this, "AsyncMediaPlayer");
		thread.setPriority(Thread.MIN_PRIORITY + 1);
		job_list = new ConcurrentLinkedQueue<Job>();
		player = null;
		l_volume = 0.5F;
		r_volume = 0.5F;
		messenger = new Object();
	}
	
	public void init()
	{
		this.thread.start();
	}
	
	public void play(String filename, int nb_repeat, float volume)
	{
		// The int and float are boxed to Integer and Float, matching the casts in run. The job is
		// added before notifying under the lock, so the worker either sees it on its empty check
		// or is already waiting when the notify arrives.
		job_list.add(new Job(JobType.JOB_PLAY, filename, nb_repeat, volume));
		synchronized (messenger) {
		messenger.notify();
		}
	}	
	
	public void stop()
	{
		job_list.add(new Job(JobType.JOB_STOP));
		synchronized (messenger) {
		messenger.notify();
		}
	}	
	
	public void pause()
	{
		job_list.add(new Job(JobType.JOB_PAUSE));
		synchronized (messenger) {
		messenger.notify();
		}
	}
	
	public void resume()
	{
		job_list.add(new Job(JobType.JOB_RESUME));
		synchronized (messenger) {
		messenger.notify();
		}
	}
	
	public void setVolume(float left_volume, float right_volume)
	{
		job_list.add(new Job(JobType.JOB_SET_VOLUME, left_volume, right_volume));
		synchronized (messenger) {
		messenger.notify();
		}
	}

	/**
	 * The asset descriptor is closed before the player is released, and player then becomes null.
	 * Later pause, resume or volume jobs throw until the next play, and their exceptions are only
	 * logged.
	 */
	private void shutdown_player()
	{
		// Stop player
		if(player != null)
		{
			try
			{
				if(afd != null) afd.close();
				player.release();
				player = null;
			} catch (Exception e)
			{
				Log.e("KERNEL", "AsyncMediaPlayer Exception: " + e.getMessage());
				
			}
		}		
	}
	
	private void init_player()
	{
		player = new MediaPlayer();
		player.setVolume(this.l_volume,this.r_volume);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}
	
	private void reset_player()
	{
		this.shutdown_player();
		this.init_player();
	}
	
	private void job_play(String mp3_name, int nb_repeat, float volume)
	{
		try
		{
			// Each play replaces the previous player, so starting a track cuts off the one already
			// playing.
			this.reset_player();
			
			// Play mp3
			afd = KandMP3.asset.openFd(mp3_name);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			player.prepare();
			this.repeat = nb_repeat;
			player.start();			
			// Stored as well as applied, so the play volume carries over to later players and to
			// replays.
			this.l_volume = volume;
			this.r_volume = volume;
			player.setVolume(this.l_volume, this.r_volume);
		} catch(Exception e)
		{ 
			Log.e("KERNEL", "AsyncMediaPlayer Exception: " + e.getMessage());
			
		}
	}
	
	private void job_stop()
	{
		this.shutdown_player();
	}
	
	private void	job_resume()
	{
		try
		{
			player.start();
		} catch(Exception e)
		{ 
			Log.e("KERNEL", "AsyncMediaPlayer Exception: " + e.getMessage());
			
		}		
	}
	
	private void job_pause()
	{
		try
		{
			player.pause();
		} catch(Exception e)
		{ 
			Log.e("KERNEL", "AsyncMediaPlayer Exception: " + e.getMessage());
			
		}		
	}
	
	private void job_setVolume(float left_volume, float right_volume)
	{
		try
		{
			l_volume = left_volume;
			r_volume = right_volume;
			player.setVolume(l_volume, r_volume);
		} catch(Exception e)
		{ 
			Log.e("KERNEL", "AsyncMediaPlayer Exception: " + e.getMessage());
			
		}		
	}
	
	@Override
	public void run()
	{	
		// Main loop
		while(true)
		{	
			// Pick up a job to perform
			// Check if empty
			if(this.job_list.isEmpty())
			{
				try
				{
					// Not found: wait for next job
	 				synchronized(this.messenger) {if(this.job_list.isEmpty()) messenger.wait();}
	 				synchronized(this.job_list)
					{
						if(this.job_list.isEmpty())
							continue;
					}	
				} catch(Exception e)
				{ 
					Log.e("KERNEL", "AsyncMediaPlayer Exception: " + e.getMessage());
					continue;
				}
			}
			
			// Should be a job in the list: remove it
			Job todo = this.job_list.remove();
			
			// Operate it
			switch(todo.job_type)
			{
				case JOB_PLAY:
					this.job_play((String)todo.job_arg, (Integer) todo.job_second_arg, (Float) todo.job_third_arg);
					break;
				case JOB_STOP:
					this.job_stop();
					break;
				case JOB_RESUME:
					this.job_resume();
					break;
				case JOB_PAUSE:
					this.job_pause();
					break;
				case JOB_SET_VOLUME:
					this.job_setVolume(((Float)todo.job_arg).floatValue(), 
					                   ((Float)todo.job_second_arg).floatValue());
					break;
			}
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w("KERNEL", "AsyncMediaPlayer shutting down on error: (" + what +" ; "+ extra +")");
		// This queues a stop for the worker and does not release the player inline. Returning true
		// marks the error as handled, so MediaPlayer does not follow it with onCompletion.
		this.stop();
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// With nb_repeat 2, the track restarts twice and so plays three times. A value of -1 is
		// never decremented, so it loops until stopped.
		if(repeat != 0){
			player.start();
			if(repeat != -1)
				repeat--;
		}
	}
}
