/*
 * Reads SQL scripts from the app's assets and turns them into lists of statements. Comment-only
 * lines are dropped and a line is cut at "--". Kept lines are joined with '\n' and the text is
 * split on ';'.
 */
package db;

import eu.ralsaren.pantheonra.util.Format;

import android.content.Context;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

public class SqlScriptReader
{

	public static ArrayList<String> readInitScript( Context context )
	{
		ArrayList<String> commands = new ArrayList<String>();
		try
		{
			Log.debug( "DbInit", "initDatabase" );
			StringBuilder builder = new StringBuilder();

			// An IOException is only printed, so this returns whatever was collected, possibly an
			// empty list. onCreate then simply runs fewer commands.
			InputStream s = context.getAssets().open( "init.sql" );
			BufferedReader br = new BufferedReader( new InputStreamReader( s, "UTF-8" ) );
			String line = br.readLine();
			while( line != null )
			{
				line = line.replace( "\n", "" ).replace( "\r", "" ).trim();
				if( line.contains( "--" ) || TextUtils.isEmpty( line ) )
				{
					// keep only the part before a trailing comment
					if( !line.startsWith( "--" ) && !TextUtils.isEmpty( line ) )
					{
						// A line that contains "--" later on keeps only its text before the "--".
						// For example, "INSERT INTO t VALUES (1); -- x" keeps "INSERT INTO t
						// VALUES (1); ".
						builder.append( line.substring( 0, line.indexOf( "--" ) ) );
						builder.append( "\n" );
					}
				}
				else
				{
					builder.append( line );
					builder.append( "\n" );
				}
				line = br.readLine();
			}
			br.close();
			String script = builder.toString();
			String[] split = script.split( "\\;" );
			for( String piece : split )
			{
				if( !TextUtils.isEmpty( piece ) )
				{
					if("\n".equals( piece ) )
					{
						continue;
					}
					// All #UID# markers in one statement get the same new value. Each statement
					// calls Format.getNewUid separately.
					String insertCommand = piece.replace( "#UID#", Format.getNewUid() );
					commands.add( insertCommand );
				}
			}

		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
		return commands;
	}

	/**
	 * An IOException is rethrown, so a missing script is not silently skipped.
	 */
	public static ArrayList<String> readScript( Context context, String inputFile )
	{
		ArrayList<String> commands = new ArrayList<String>();
		try
		{
			Log.debug( "DbInit", "readCommands from " + inputFile );

			StringBuilder builder = new StringBuilder();

			InputStream s = context.getAssets().open( inputFile );
			BufferedReader br = new BufferedReader( new InputStreamReader( s, "UTF-8" ) );
			String line = br.readLine();
			while( line != null )
			{
				line = line.replace( "\n", "" ).replace( "\r", "" ).trim();
				if( line.contains( "--" ) || TextUtils.isEmpty( line ) )
				{
					// keep only the part before a trailing comment
					if( !line.startsWith( "--" ) && !TextUtils.isEmpty( line ) )
					{
						builder.append( line.substring( 0, line.indexOf( "--" ) ) );
						builder.append( "\n" );
					}
				}
				else
				{
					builder.append( line );
					builder.append( "\n" );
				}
				line = br.readLine();
			}
			br.close();
			String script = builder.toString();
			String[] split = script.split( "\\;" );

			Collections.addAll( commands, split );
			// the text after the last ';' is not a command
			commands.remove(commands.size()-1);
		}
		catch( IOException e )
		{
			e.printStackTrace();
			throw new IllegalStateException( "Cannot read script " + inputFile, e );
		}
		return commands;
	}


}
