/*
 * Static, per-category wrapper over android.util.Log. Each call first checks the category's
 * isEnabled flag, so a disabled category skips both formatting and output. Messages are built by
 * createFormattedString with String.format. toast also shows the message as a long Toast using the
 * application context.
 */
package com.prilano.sport.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.prilano.sport.MainApplication;

import java.util.Locale;

public final class DpsLog
{
	public static void v( DpsLogCategory category, String fmt, Object... params )   
	{
		if(category.isEnabled()) 
		{
    	}
	}
	
	public static void d( DpsLogCategory category, String fmt, Object... params )   
	{
		if(category.isEnabled()) 
		{
    	}
	}
	
	public static void i( DpsLogCategory category, String fmt, Object... params )   
	{
		if(category.isEnabled())
		{
			// Formatting happens only inside the enabled check, so disabled categories pay no
			// formatting cost.
			Log.i( category.getTag(), createFormattedString( fmt, params ) );
    	}
	}
		
	public static void w( DpsLogCategory category, String fmt, Object...params )
	{
		if( category.isEnabled() )
		{
			Log.w( category.getTag(), createFormattedString( fmt, params ) );
		} // if
	} // w()
	
	/**
	 * Sends a warning message to LogCat and displays a Toast message with 
	 * the same information.
	 */
	public static void toast( DpsLogCategory category, String fmt, Object... params )
	{
		// Only this method checks for a null category; with null it does nothing.
		if( ( category != null ) && category.isEnabled() )
		{
			String string = null;
			
			if( fmt != null )
			{
				string = createFormattedString( fmt, params );
			}
		
			// log our message to LogCat.
			Log.w( category.getTag(), String.valueOf( string ) );
			
			// The Toast uses the application context, so it can be shown without an Activity
			// reference.
			if( string != null )
			{
				// if the string is not null, toast it to notify a user.
				Toast.makeText( MainApplication.getAppContext(), string, Toast.LENGTH_LONG ).show();
			} // if
		} // if 
	} // toast()
	
	public static void e( DpsLogCategory category, String fmt, Object... params )   
	{
		if(category.isEnabled()) 
		{
			Log.e( category.getTag(), createFormattedString( fmt, params ) );
    	}
	}
	
	public static void wtf( DpsLogCategory category, String fmt, Object... params )   
	{
		if(category.isEnabled()) 
		{
			Log.wtf( category.getTag(), createFormattedString( fmt, params ) );
    	}
	}
	
	
	public static void v( DpsLogCategory category, Throwable t, String fmt, Object... params )   
	{
		if(category.isEnabled()) 
		{
    	}
	}
	
	public static void d( DpsLogCategory category, Throwable t, String fmt, Object... params )   
	{
		if(category.isEnabled()) 
		{
    	}
	}
	
	public static void i( DpsLogCategory category, Throwable t, String fmt, Object... params )   
	{
		if(category.isEnabled()) 
		{
			Log.i( category.getTag(), createFormattedString( fmt, params ), t );
    	}
	}
	
	public static void w( DpsLogCategory category, Throwable t, String fmt, Object... params )   
	{
		if(category.isEnabled()) 
		{
			Log.w( category.getTag(), createFormattedString( fmt, params ), t );
    	}
	}
	
	public static void w( DpsLogCategory category, Throwable t )   
	{
		if(category.isEnabled()) 
		{
			// This overload takes no message; LogCat gets the throwable's stack trace under the
			// tag.
			Log.w( category.getTag(), t );
    	}
	}
	
	public static void e( DpsLogCategory category, Throwable t )   
	{
		if(category.isEnabled()) 
		{
			// An empty message is passed because the stack trace carries the information.
			Log.e( category.getTag(), "", t );
    	}
	}
	
	public static void e( DpsLogCategory category, Throwable t, String fmt, Object... params )   
	{
		if(category.isEnabled()) 
		{
			Log.e( category.getTag(), createFormattedString( fmt, params ), t );
    	}
	}
	
	public static void wtf( DpsLogCategory category, Throwable t, String fmt, Object... params )   
	{
		if(category.isEnabled()) 
		{
			Log.wtf( category.getTag(), createFormattedString( fmt, params ), t );
    	}
	}
	
	private static String createFormattedString( String formatStr, Object... args )
	{
		String result;
		
		try
		{
			// Locale.US fixes number formatting regardless of device locale, e.g. "%.2f" with 1.5
			// gives "1.50", not "1,50".
			result = String.format( Locale.US, formatStr, args );
		}
		catch( Exception ex )
		{
			// A bad format, mismatched arguments or a null format yields the exception text
			// instead of throwing, e.g. "%d" with "x" logs an IllegalFormatConversionException
			// string, so a faulty log call never crashes its caller.
			result = ex.toString();
		}
		
		return result;
	}
	
	/**
	 * Private constructor; the class is used only through its static methods.
	 */
	private DpsLog()
	{
		
	}
}
