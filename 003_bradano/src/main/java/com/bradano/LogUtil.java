/*
 * Holds one SLF4J logger and exposes it, with two helpers that log a throwable at error level
 * using an empty or given message.
 */
package com.bradano;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil{

    private final static Logger logger=LoggerFactory.getLogger(LogUtil.class);

    /**
     * Returns the shared logger.
     * @return the singleton logger
     */
    public static Logger getLogger(){
        return logger;
    }

    public static void logError(Throwable ex){
        logger.error("",ex);
    }

    public static void logError(String s,Throwable ex){
        logger.error(s,ex);
    }
}
