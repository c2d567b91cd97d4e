package com.cyreria.androidwrapper.asynchttp;

import java.util.ArrayList;

/**
 * Shared queue of connections: runs pushed ones on worker threads, at most MAX_CONNECTIONS at
 * once, and starts the next waiting one when a run completes.
 */
public final class ConnectionManager
{
    public static final int MAX_CONNECTIONS = 5;

    private static ConnectionManager instance;

    private final ArrayList<Runnable> active = new ArrayList<Runnable>();
    private final ArrayList<Runnable> queue = new ArrayList<Runnable>();

    public static synchronized ConnectionManager getInstance()
    {
        if (instance == null)
            instance = new ConnectionManager();
        return instance;
    }

    public final synchronized void push(final Runnable runnable)
    {
        queue.add(runnable);
        startNext();
    }

    public final synchronized void didComplete(final Runnable runnable)
    {
        active.remove(runnable);
        startNext();
    }

    private void startNext()
    {
        if (!queue.isEmpty() && active.size() < MAX_CONNECTIONS)
        {
            Runnable next = queue.remove(0);
            active.add(next);
            new Thread(next).start();
        }
    }
}
