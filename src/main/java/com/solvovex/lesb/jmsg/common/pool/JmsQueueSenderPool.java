/*
 * Holds one shared keyed pool of SenderEntry objects keyed by queue JNDI name, built by
 * SenderEntryFactory and set to validate entries on borrow, on return and while idle.
 */
package com.solvovex.lesb.jmsg.common.pool;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * 
 * JMS Queue发送连接池
 * 
 */
public class JmsQueueSenderPool
{

    private GenericKeyedObjectPool pool;

    private JmsQueueSenderPool()
    {
        GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
        config.testOnBorrow = true;
        config.testOnReturn = true;
        config.testWhileIdle = true;

        pool = new GenericKeyedObjectPool(new SenderEntryFactory(), config);
    }

    public static GenericKeyedObjectPool getDefaultPool()
    {
        return Singleton.jqsp.pool;
    }

    /**
     * The holder class is initialized on the first getDefaultPool call, and JVM class
     * initialization builds the pool exactly once.
     */
    private static class Singleton
    {
        private static JmsQueueSenderPool jqsp = new JmsQueueSenderPool();
    }
}
