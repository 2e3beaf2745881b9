package abk.keyboard;

import android.util.Log;

/**
 * Every native call runs inside a lock on this class object, so at most one call into the native
 * library runs at a time.
 */
public class LibLouisWrapper
{
	private static final String LOG_TAG = LibLouisWrapper.class.getSimpleName();

	/* Native initialization of the wrapper class. */
	private static native void classInitNative();
	
	/* Sets the tables directory. */ 
	private static native void setTablesDirNative(String tablesDir);

	/* Returns true if a table can be found and successfully compiled. */
	private static native boolean checkTableNative(String tableList);

	/* Translates the given string using the specified table and cursor position. */
	private static native TranslationResult translateNative(
			String text, String tableName, int cursorPosition);

	/* Loads the native library and initializes it. */
	static 
	{
		// The library must be loaded before classInitNative is called, because the native method
		// can only be bound once the library is in memory.
		System.loadLibrary("louiswrap");
		classInitNative();	
	}
	
	/** Sets the absolute path to the tables directory. 
	 * @param absolutePath The absolute path to the tables directory.
	 */
	public static void setTablesDir(String absolutePath)
	{
		// Uses the same lock as translate, so changing the tables directory never overlaps a
		// translation.
		synchronized (LibLouisWrapper.class) {
			setTablesDirNative(absolutePath);
		}
	}

	/** Returns true if a table can be found and successfully compiled. */
	public static boolean checkTable(String tableNames)
	{	
		final boolean result;
		synchronized (LibLouisWrapper.class) {
			result = checkTableNative(tableNames);
		}
		// A missing or invalid table is only logged with its names; the caller still gets false
		// and decides what to do.
		if (!result) {
			Log.w(LOG_TAG, "Table not found or invalid: " + tableNames);
		}
		return result;
	}

	public static TranslationResult translate(
			String text, String tableName, int cursorPosition)
	{
		synchronized (LibLouisWrapper.class) {
			return translateNative(text, tableName, cursorPosition);
		}
	}

	/**
	 * Back-translation takes raw bytes rather than a String, unlike forward translation.
	 */
	private static native String backTranslateNative(byte[] line, String back_tablename);
	public static String backTranslate(byte[] line, String back_tablename)
	{
		synchronized (LibLouisWrapper.class) {
			return backTranslateNative(line, back_tablename);
		}
	}

}
