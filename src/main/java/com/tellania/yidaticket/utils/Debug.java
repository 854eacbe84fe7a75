package com.tellania.yidaticket.utils;

public class Debug {
    static final boolean ISDEBUG = false; // is the debug mode turn on or not
    static final int DEBUG_LEVEL_I = 0; // output every message log (INFO)
    static final int DEBUG_LEVEL_D = 1; // output every message except the INFO log (DEBUG)
    static final int DEBUG_LEVEL_W = 2; // output the warning logs only (WARNING)
    static final int DEBUG_LEVEL_E = 3; // output the error logs only (ERROR)
    
    static final int DEBUG_LEVEL = DEBUG_LEVEL_E;		// default debug level
    
    private Debug() {
    	// can not be constructed
    	throw new UnsupportedOperationException("Cannot be instantiated");
    }
    
    // logging is disabled
    public static void log(String tag, String message) {
    }
    
	public static boolean isDebugEnabled(){
		return ISDEBUG;
	}
    
}
