/*
 * Holds integer exception codes as shared constants. LESBException falls back to defaultCode when
 * no code is given, and callers pass the other codes explicitly.
 */
package com.solvovex.lesb.exception;

public class ExceptionCode
{
    public final static  int defaultCode=-1;
    public final static  int ApplicationError = 100;
    public final static  int XMLError         = -50;
    public final static  int CONNECTION_EXCEPTION=-801;
    public final static  int SOCKET_TIME_OUT_EXCEPTION       = -802;
    public final static  int UNEXPECTED_CHAR_EXCEPTION       = -803;
    public final static  int UNREGISTERED_SERVICE            = -804;
    public final static  int OTHER_AXIS_FAULT     =-899;


}
