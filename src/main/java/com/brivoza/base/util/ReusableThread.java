/*
 * Runs tasks on a long-lived thread that, after each task, waits on its own Thread object until
 * start() hands it new work, so one thread serves many runnables. run() loops: it runs the task,
 * clears isRunning, fires the one-shot idle listener, returns the instance to its owning Pool,
 * then waits. start() creates the thread on first use or after it died, and otherwise notifies the
 * waiting one. The static pooledStart methods take instances from a shared Pool built in the
 * static initializer, so each finished task returns its thread there.
 */
package com.brivoza.base.util;

import com.brivoza.base.Event;
import com.brivoza.base.EventListener;
import com.brivoza.base.cache.UsageCacheFactory;

import java.lang.reflect.Constructor;

/**
 * This class implements a reusable thread that is equivalent to a java.lang.Thread object 
 * except that the thread can be restarted again after it has died.
 * @see com.brivoza.base.util.Pool
 */
public final class ReusableThread implements Runnable
{
	private static Pool globalPool;
	Pool owner;
	Thread thread;
	Runnable runnable;

	boolean isRunning;
	boolean isRunningInternally = false;

	Event event;
	EventListener eventListener;

	public static void pooledStart( Runnable runnable )
	{
		pooledStart( runnable, null, null );
	}

	public static void pooledStart( Runnable runnable, int priority )
	{
		pooledStart( runnable, null, null, priority );
	}

	public static void pooledStart( Runnable runnable, EventListener listener, Event event )
	{
		pooledStart( runnable, listener, event, Thread.NORM_PRIORITY );

	}

	public static void pooledStart( Runnable runnable, EventListener listener, Event event, int priority )
	{
		ReusableThread poolThread = (ReusableThread) globalPool.get ( -1L );
		// reset clears any listener left from a previous use before the new one is set, and
		// setting owner makes fireIdleEvent check this instance back into globalPool when the task
		// ends.
		poolThread.reset();
		poolThread.owner = globalPool;

		poolThread.setIdleEventListener( listener, event );
		poolThread.start( runnable, priority );

	}

	public void setIdleEventListener( EventListener eventListener, Event event )
	{
		this.eventListener = eventListener;
		this.event = event;
	}

	private void fireIdleEvent()
	{
		// Clearing the task means a wake-up with no new assignment skips the work step instead of
		// rerunning the previous runnable.
		runnable = null;

		if ( eventListener != null )
		{
			try
			{
				eventListener.eventPerformed( event );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
			// The listener fires once per assignment; callers must set it again for the next task.
			setIdleEventListener( null, null );
		}

		// Check thread back in to pool if applicable
		if ( owner != null )
		{
			owner.checkIn( this );
		}

	}


	public final synchronized void start( Runnable runnable ) throws IllegalThreadStateException
	{
		start( runnable, Thread.NORM_PRIORITY );
	}

	public final synchronized void start( Runnable runnable, int priority ) throws IllegalThreadStateException
	{
		if ( isRunning )
			throw new IllegalThreadStateException( "Underlying thread is already started." );

		this.runnable = runnable;

		isRunning = true;

		// A live thread is parked in wait(): run clears isRunning and waits inside one block
		// synchronized on thread, so this notify can only run once that wait has released the
		// lock.
		if ( thread == null || !thread.isAlive() )
		{
			thread = new Thread( this );
			thread.setPriority( priority );
			thread.start();
		}
		else
		{
			synchronized ( thread )
			{
				thread.setPriority( priority );
				thread.notify();
			}
		}
	}

	public final synchronized void start( Runnable runnable, EventListener listener, Event event )
	{
		setIdleEventListener( listener, event );
		start( runnable );
	}

	public final boolean isRunning()
	{
		return isRunning;
	}

	public final synchronized void interrupt()
	{
		if ( !isRunning )
			throw new IllegalThreadStateException( "Underlying thread has not been started." );

		thread.interrupt();
	}

	public final void kill()
	{
		if ( thread != null && thread.isAlive() )
		{
			synchronized ( thread )
			{
				// Flags are cleared under the thread lock, and the interrupt makes run take its
				// InterruptedException path, which ends the thread; the next start then builds a
				// new Thread.
				isRunning = false;
				isRunningInternally = false;
				thread.interrupt();
			}
		}
	}

	public void reset()
	{
		setIdleEventListener( null, null );
		// A thread still marked running is forcibly stopped, which lands in run's ThreadDeath
		// handler.
		if ( thread != null && isRunning )
		{
			// THIS SHOULD NOT HAPPEN!!
			System.out.println( "THIS SHOULDN'T HAPPEN!!!!" );
			synchronized ( thread )
			{
				thread.stop();
			}
		}
	}



	public final void run() throws SecurityException
	{
		try
		{
			// Only the underlying thread may run this, and only once
			synchronized ( thread )
			{
				// Only the Thread created in start may execute this loop, and isRunningInternally
				// rejects a second entry.
				if ( Thread.currentThread() != thread || isRunningInternally )
				{
					throw new SecurityException( "You don't have permission to call " + "ReusableThread.run()" );
				}
				isRunningInternally = true;
			}

			while ( true )
			{
				// Do work...
				if ( runnable != null )
				{
					try
					{
						runnable.run();
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				}

				// Wait for new work assignment
				try
				{
					synchronized ( thread )
					{
						isRunning = false;
						fireIdleEvent();
						// wait releases the thread's monitor; start's notify resumes here and the
						// loop runs the newly assigned runnable.
						thread.wait();
					}
				}
				catch ( InterruptedException e )
				{
					e.printStackTrace();
					synchronized ( thread )
					{
						// An interrupt, from kill or interrupt, ends the loop for good after
						// reporting idle.
						isRunningInternally = false;
						isRunning = false;
						fireIdleEvent();
						return;
					}
				}
			}
		}
		catch ( ThreadDeath death )
		{
			synchronized ( thread )
			{
				// The idle event fires only if a task was still active, then ThreadDeath is
				// rethrown so the thread terminates.
				if ( isRunning )
				{
					fireIdleEvent();
					isRunningInternally = false;
					isRunning = false;
				}
			}
			throw ( death );
		}
	}

	public boolean isSameThread( Thread thread )
	{
		return thread == this.thread;
	}

	public String toString()
	{
		return "ReusableThread@" + Integer.toHexString( hashCode() );
	}

	static
	{
		Constructor constructor = null;
		try
		{
			// The null argument asks for the public no-argument constructor, which
			// ReflectiveFactory calls to make new pool instances.
			constructor = ReusableThread.class.getConstructor( null );
		}
		catch ( Exception e )
		{
			// If this throws an exception, we have bigger problems
			System.err.println(  ReusableThread.class + " source is invalid. Static initializer expects an empty constructor." );
			e.printStackTrace();
		}


		UsageCacheFactory factory = new UsageCacheFactory();
		UsageCacheFactory.Context context = factory.getContext();
		context.setStatic( false );
		context.setMaxInactivity( 30000 );

		globalPool = new Pool( false, factory, new ReflectiveFactory( new Invokable( constructor, null ) ) );
		globalPool.setCleanupFrequency( 60000 );
	}

}
