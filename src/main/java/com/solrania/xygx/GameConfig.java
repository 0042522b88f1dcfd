/*
 * Holds the mutable switch LogUtil checks; false silences all its logging.
 */
package com.solrania.xygx;

public class GameConfig {
    public static boolean JYMY_LOG_DEBUG = false;
}
