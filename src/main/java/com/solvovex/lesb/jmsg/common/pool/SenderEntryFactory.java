package com.solvovex.lesb.jmsg.common.pool;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

/**
 * Tells the commons-pool keyed pool how to handle SenderEntry objects: the key is the queue JNDI
 * name, makeObject opens a connected entry, validation reads isValid, destroy closes the JMS
 * objects, and activation and passivation do nothing.
 */
public class SenderEntryFactory implements KeyedPoolableObjectFactory
{

    // key = queue jndi
    public Object makeObject(Object key) throws Exception
    {
        String jndi = (String)key;
        return new SenderEntry(jndi);
    }

    public void activateObject(Object key, Object obj) throws Exception
    {

    }

    public void destroyObject(Object key, Object obj) throws Exception
    {
        SenderEntry se = (SenderEntry) obj;
        se.close();
    }

    public void passivateObject(Object key, Object obj) throws Exception
    {
    }

    public boolean validateObject(Object key, Object obj)
    {
        SenderEntry se = (SenderEntry) obj;
        return se.isValid();
    }
}
