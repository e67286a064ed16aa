package com.sonyericsson.j2.connection;

/**
 * An exception indicating that a socket has been closed.
 */
public class SensorSocketClosedException extends Exception
{
}
