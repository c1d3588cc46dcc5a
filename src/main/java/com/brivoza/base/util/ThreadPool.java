package com.brivoza.base.util;

import com.brivoza.base.logging.E1Logger;
import com.brivoza.base.logging.JdeLog;
import com.brivoza.base.logging.log4j.LogUtils;

import java.util.Stack;

/**
 *	A ThreadPool is the heart of the thread pooling mechanism.
 * at the beginning, it will preallocate a number of threads as 
 * perviously defined in the pool size. When the taskProcessor
 * needs a thread to execute a task, it passes its work to thread
 * pool, and the threadpool will find a proper thread and make
 * it available for the task processor.
 * When all the threads are in work, thread pool can also allocate
 * an increment number of threads in need, up to the maximum number
 * of threads in the pool.
 */
public class ThreadPool
{
	private static E1Logger sE1Logger = JdeLog.getE1Logger(ThreadPool.class.getName());
	/**
	 * As a stack, the most recently returned thread is reused first.
	 */
	private Stack _waiting; // Stack of threads
	// Max number of threads we may eventually have
	private int _max = 50;
	private int _increment = 5;
	private int threadNum = 0;

	/* ThreadGroup for allocated threads */
	private ThreadGroup _group;

	/** priority of new threads */
	private int threadPriority = Thread.NORM_PRIORITY;

	private int tempThreadNum = 0;

	/**
	 * Construct a thread pool.
	 * @param max the maximum number of threads in this thread pool.
	 * @param increment the number of threads to add whenever the currently
	 *     allocated threads are insufficient.
	 * @param name the thread pool name - shows up as part of thread name.
	 * @param priority the thread priority.
	 */
	public ThreadPool( final int max,
					   final int increment,
					   final String name,
					   final int priority )
	{
		/* Set the properties */
		_max = max;
		_increment = increment;
		_waiting = new Stack();
		_group = new ThreadGroup( name );
		threadPriority = priority;

		/* Initialize the workthreads */
		increaseWorkThread();
	}

	/**
	 *  The performWork( Worker ) method assigns the Worker to an idle thread
	 * when one becomes available.  It will return immediately.
	 *
	 * @param worker the Worker to activate.
	 * @param data Object passed to Worker (originator object)
	 */
	public void performWork( Worker worker, Object data ) throws InstantiationException
	{
		WorkerThread wt = null;
		
		synchronized ( _waiting )
		{
			/* Create a new thread if current threads are not enough */
			if ( _waiting.empty() )
			{
				// This is called with _waiting held, so threadNum only changes under that lock
				// once the pool is constructed.
				increaseWorkThread();
			}

			/* If failed to create a new thread */
			if ( _waiting.empty() )
			{
				/* Create a temporary thread to do the work. It will terminate as soon as it finish the work.*/
				wt = new WorkerThread( "Temporary Worker Thread - " + _group.getName()
										+ (tempThreadNum ++), worker, threadPriority, _group );
				
				// A temporary thread runs its one task set before start(), then ends instead of
				// joining the pool.
				wt.setAutoTerminate( true );
				wt.setData( data );
				
				StringBuffer sb = new StringBuffer( 50 + 100 + 100 + 36 );
				
				sb.append( "ThreadPool:performWork: Threadgroup=");
				sb.append( _group.getName() );
				sb.append( ": No thread is available from the thread pool. ");
				sb.append( wt );
				sb.append( " is created to do the work.."  );
				
				sE1Logger.warn( LogUtils.SYS_BASE, sb.toString(), null, null, null );				
				// Daemon threads do not keep the JVM alive.
				wt.setDaemon( true );
				wt.start();
				return;
			}
			else
			{
				wt = (WorkerThread)_waiting.pop();
			}
		}

		/* Wakes up a thread so that a new job can be assigned to it */
		wt.wake( worker, data );
	}

	/**
	 * Return the number of allocated threads in the pool.
	 * This number may increase over time if maxSize is larger
	 * than pool size.
	 * @return the number of allocated threads.
	 */
	public int getThreadNumber()
	{
		return this.threadNum;
	}

	/**
	 * Increase the number of all the working threads. This method
	 * will be called by performWork to create more threads
	 * when all the current used threads are in work. 
	 */
	private void increaseWorkThread()
	{
		//Can't increase the number of threads
		if ( threadNum >= _max )
			return;

		/*Increase the number of threads*/
		int inc = _increment;
		// For example, with _max 50, threadNum 48 and _increment 5, only 2 threads are added.
		if ( (threadNum + inc) > _max )
			inc = _max - threadNum;

		for ( int i = 0; i < inc; i++ )
		{
			WorkerThread n = new WorkerThread( " Worker Thread - " + _group.getName()
												+ (threadNum++), threadPriority, // Worker
											_group ); // Group
			n.setDaemon( true );
			n.start();
			_waiting.push( n );
		}
	}

	/**
	 * checkIn a WorkerThread to availability.
	 * @param thread the WorkerThread
	 */
	private boolean _push( WorkerThread thread )
	{
		boolean b = false;
		synchronized ( _waiting )
		{
			/* If there are enough worker threads in the pool, push is 
			   successful, otherwise, the thread is not returned to the
			   pool and ends its job.*/ 
			if ( _waiting.size() < _max )
			{
				b = true;
				/* push the thread back into the pool, and enable the waitting threads to continue execution */
				_waiting.push( thread );
				_waiting.notify();
			}
			else
			{
				sE1Logger.warn( LogUtils.SYS_BASE, "ThreadPool: _push is returning false ! Some thing wrong! _waiting.size()=" + _waiting.size(), null, null, null );
			}
		}
		return b;
	}

	class WorkerThread extends Thread
	{
		private Worker _worker = null;

		private Object _data = null;
		private boolean _autoTerminate = false; // Whether or not the thread should automatically terminate after it finishes its job
		private String _baseName = null;

		WorkerThread( String name, int priority, ThreadGroup group )
		{
			super( group, name );
			setPriority( priority );
			// The base name is kept so setName can drop the "Assigned To" suffix.
			_baseName = getName();
		}

		WorkerThread( String name, Worker work, int priority, ThreadGroup group )
		{
			super( group, name );
			_worker = work;

			setPriority( priority );
			_baseName = getName();
		}

		public void setAutoTerminate( boolean autoTerm )
		{
			_autoTerminate = autoTerm;
		}

		public void setData( Object data )
		{
			this._data = data;
			if ( data == null )
			{
				setName( _baseName );
			}
			else
			{
				setName( _baseName + " Assigned To " + data );
			}
		}

		synchronized void wake( Worker worker, Object data )
		{
			_worker = worker;
			setData( data );
			notify();
		}

		/**
		 * The thread holds its own monitor for its whole life and releases it only inside wait().
		 * wake() therefore blocks until this thread is idle and waiting.
		 */
		public synchronized void run()
		{
			if ( _autoTerminate )
			{
				// If there is data associated with the work assign then run the job
				if ( _data != null )
				{
					_worker.run( _data );
				}
				else
				{
					sE1Logger.warn( LogUtils.SYS_BASE, "WorkerThread:run: cannot perform the work. _data is null.", null, null, null );				
				}

				tempThreadNum --;
				return;
			}
			else
			{
				boolean done = false;
	
				while ( !done )
				{
					// A task can be handed over by wake() before the thread first reaches wait().
					// Checking _data first means that task runs instead of being missed.
					if ( _data == null )
					{
						try
						{
							// Wait for wake() to send us a task to do
							wait();
						}
						catch ( InterruptedException ignore )
						{
							// Ignore wakeup and wait again
							ignore.printStackTrace();
							// _data is still null here, so the loop goes back to waiting.
							continue;
						}
					}
	
					// If there is data associated with the work assign then run the job
					if ( _data != null )
					{
						try
						{
							_worker.run( _data );
						}
						catch ( RuntimeException e )
						{
							sE1Logger.warn( LogUtils.SYS_BASE, "WorkerThread:run: worker threw an exception: " + e, null, null, null );
						}
					}
	
					// Clearing the data makes the next loop pass wait for a new task rather than
					// rerun the old one. It also restores the base thread name.
					setData( null );

					// this pushes the thread back into the thread pool and notifies the waiting threads
					done = !_push( this );
				}
			}
		}
	}

}
