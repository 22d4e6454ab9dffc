/*
 * Opens the app's SQLite database, which is not built by SQL but copied on first use from a
 * bundled asset of the same name, along with most other top-level assets, which go into private
 * app files. getWritableDatabase checks for the database file and, if it is missing, runs
 * copyDatabase, which streams each asset through copyFile, before handing off to SQLiteOpenHelper.
 * Version upgrades run numbered SQL scripts from the assets, one transaction per script. backupDB
 * reaches the database through the shared instance, so getInstance must have run first.
 */
package com.daldania.elas.database;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class DBManager extends SQLiteOpenHelper {

	private static final String DB_NAME = "elas.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version and this one.
	 */
	private static final int DB_VERSION = 1;

	private Context context = null;

	/**
	 * Set by the first getInstance call and read by the static backupDB; later calls return it
	 * whatever context they pass.
	 */
	private static DBManager instance = null;

	public DBManager(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
		context = ctx;
	}

	public static DBManager getInstance(Context context) {
		if (instance == null) {
			instance = new DBManager(context);
		}
		return instance;
	}

	/**
	 * Creates nothing: tables and rows come from the copied asset file.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = null;
		// The file that SQLiteOpenHelper opens, for example
		// /data/data/com.daldania.elas/databases/elas.db on a device.
		File destDB = context.getDatabasePath(DB_NAME);
		// Created before the copy because FileOutputStream does not create missing parent
		// directories.
		File completePath = destDB.getParentFile();

		// copy the bundled database from the assets on first use
		if (!destDB.exists()) {
			try {
				if (!completePath.exists()) {
					completePath.mkdir();
				}
				copyDatabase();
				db = super.getWritableDatabase();
			} catch (Exception e) {
				// A failed copy leaves db null, so the caller gets null rather than an empty
				// database.
				Log.e("DBManager", "Failed to copy DB and files");
			}
		} else {
			db = super.getWritableDatabase();
		}
		return db;
	}

	/**
	 * Copies the database asset first; a failure there is rethrown, while a failure listing or
	 * copying any later asset is only logged and the remaining assets are still tried.
	 */
	private void copyDatabase() throws IOException {
		InputStream in;
		AssetManager assetManager = context.getAssets();
		String[] files = null;
		try {
			in = assetManager.open(DB_NAME);
			File destDB = context.getDatabasePath(DB_NAME);
			OutputStream out = new FileOutputStream(destDB);
			copyFile(in, out);
			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			Log.e("DBManager", "Failed to copy DB");
			// Left in place, a partial or empty file would be opened as the database and never
			// copied again; the caller returns null instead.
			context.getDatabasePath(DB_NAME).delete();
			throw e;
		}

		try {
			files = assetManager.list("");
		} catch (IOException e) {
			Log.e("DBManager", "Error getting assets");
		}

		for (String filename : files) {
			// skip db, html, images, sounds and webkit
			if (!(filename.endsWith(".db") || filename.endsWith(".html")
					|| filename.equals("images") || filename.equals("sounds") || filename
						.equals("webkit"))) {
				try {
					in = assetManager.open(filename);
					// An existing file with this name is replaced.
					OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
					copyFile(in, out);
					in.close();
					out.flush();
					out.close();
				} catch (Exception e) {
					Log.e("DBManager", "Error copying asset: " + filename);
				}
			}
		}
	}

	/**
	 * Streams in 1024-byte chunks until read returns -1; neither stream is closed here, so callers
	 * close them.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Runs one script per version step in order, e.g. old 1 and new 3 run upgrade1to2.sql then
		// upgrade2to3.sql.
		for (int i = oldVersion; i < newVersion; i++) {
			executeScript(db, "upgrade" + i + "to" + (i + 1) + ".sql");
		}
	}

	/**
	 * Treats each line of the asset as one SQL statement. The transaction is marked successful
	 * only after every line ran, so an IOException midway is logged and the whole script rolls
	 * back; an SQL error from execSQL is not caught here and propagates once finally has ended the
	 * transaction.
	 */
	private void executeScript(SQLiteDatabase db, String filename) {
		InputStream is;
		InputStreamReader inputreader;
		BufferedReader buffreader;
		String line;

		// Begun before the asset opens, so that finally always ends a transaction of its own.
		db.beginTransaction();
		try {
			is = context.getAssets().open(filename);
			inputreader = new InputStreamReader(is, "UTF-8");
			buffreader = new BufferedReader(inputreader);
			line = buffreader.readLine();

			while (line != null) {
				db.execSQL(line);
				line = buffreader.readLine();
			}
			db.setTransactionSuccessful();

			buffreader.close();
			inputreader.close();
			is.close();

		} catch (IOException e) {
			Log.e("DBManager", "Error in executeScript: " + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}

	public static void backupDB() {
		try {
			File sourceDB = instance.context.getDatabasePath(DB_NAME);

			File destPath = Environment
					.getExternalStoragePublicDirectory("Elas_Data");
			File destDB = new File(destPath, "Backup_" + DB_NAME);

			// create output-dir
			boolean success = destPath.mkdirs();
			// mkdirs returns false when the directory already exists as well as when it cannot be
			// made; only that branch deletes an earlier backup before writing.
			if (success) {
				FileChannel sourceChannel = new FileInputStream(sourceDB)
						.getChannel();
				FileChannel destChannel = new FileOutputStream(destDB)
						.getChannel();
				destChannel.transferFrom(sourceChannel, 0,
						sourceChannel.size());

				sourceChannel.close();
				destChannel.close();
			} else {

				// delete file on pre-existing
				if (destDB.exists()) {
					destDB.delete();
				}
				FileChannel sourceChannel = new FileInputStream(sourceDB)
						.getChannel();
				FileChannel destChannel = new FileOutputStream(destDB)
						.getChannel();
				destChannel.transferFrom(sourceChannel, 0,
						sourceChannel.size());

				sourceChannel.close();
				destChannel.close();
			}
		} catch (IOException e) {
			Log.w("ExternalStorage", "Error writing ", e);
		}
	}
}
