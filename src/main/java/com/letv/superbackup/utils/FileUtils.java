/*
 * Backs up and restores files in two ways: in-process zip archiving through java.util.zip, and
 * command strings (tar, cp, rm, chown) passed to CmdTransporter's shared instance. The compress
 * and copy methods share one prelude: require writable external storage, reject an empty source
 * path, fall back to BACKUP_FOLDER when no destination folder is given, and create that folder.
 * The tar-based restore removes the target data folder and then extracts from the root. The chown
 * method then sets ownership of an app's data folder from the app's uid, and small helpers cover
 * extensions, storage state and recursive deletion.
 */
package com.letv.superbackup.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.letv.superbackup.model.RestoreMetaData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils {

	public static final String PATH_SEPERATOR = "/";
	public static final String DATA_FOLDER = "/data/data";
	public static final String BACKUP_FOLDER = Environment
			.getExternalStorageDirectory() + "/.backup/calendartemp/";

	public static final long FILE_SIZE_BLOCK = 64 * 1024l;
	public static final long FILE_SIZE_KB = 1024l;
	/**
	 * 64 * 8 * 1024 = 524288 bytes, which is BLOCK_COUNT (8) blocks of FILE_SIZE_BLOCK (65536
	 * bytes).
	 */
	public static final long FILE_SIZE_THRESHOLD = 64 * 8 * FILE_SIZE_KB;
	private static final String TAG = "FileUtils";
	private static final String TAR_FILE_SUFFIX = ".tar";
	private static final String ZIP_FILE_SUFFIX = ".zip";
	public static final int BLOCK_COUNT = 8;

	public static String getExtName(String filename) {
		return truncateStringTail(filename, '.');
	}

	/**
	 * Returns the text after the last separator, or "" when the text is empty, has no separator,
	 * or ends with it: "a.tar.gz" gives "gz", while "name." and "README" both give "".
	 */
	public static String truncateStringTail(String text, int separator) {
		String tail = "";

		if (!TextUtils.isEmpty(text)) {
			int index = text.lastIndexOf(separator);
			if (index >= 0 && index < text.length() - 1) {
				tail = text.substring(index + 1);
			}
		}

		return tail;
	}

	/**
	 * Zips srcPath, which may be a file or a folder, into <folder>/<dstName>.zip and returns a
	 * File for that path; every precondition failure is thrown as a plain Exception with a
	 * message.
	 */
	public static File compressFile(String srcPath, String dstFolder,
			String dstName) throws Exception {
		Log.d(TAG, "------>compressFile() srcPath=" + srcPath + " dstPath="
				+ dstFolder + " dstName=" + dstName);

		if (!hasStorage(true)) {
			throw new Exception("External Storage Not Available");
		}

		if (TextUtils.isEmpty(srcPath)) {
			throw new Exception("CompressFile Path Empty");
		}

		File srcFile = new File(srcPath);
		if (srcFile == null || !srcFile.exists()) {
			throw new Exception("Compress SrcFile Not Exist");
		}

		File backupFolder = null;
		if (TextUtils.isEmpty(dstFolder)) {
			backupFolder = new File(BACKUP_FOLDER);
		} else {
			backupFolder = new File(dstFolder);
		}

		if (!checkFolderExist(backupFolder)) {
			throw new Exception("Backup Folder Not Exist");
		}

		long startTime = System.currentTimeMillis();

		// With dstFolder "/sdcard/bk" and dstName "cal" this yields "/sdcard/bk/cal.zip"; the
		// suffix is always added, so dstName should not carry one.
		final String dstFullName = backupFolder.getAbsolutePath() + PATH_SEPERATOR
				+ dstName + ZIP_FILE_SUFFIX;

		File dstFile = new File(dstFullName);
		// An existing archive is deleted first so that the new zip is written from scratch.
		if (dstFile != null && dstFile.exists()) {
			dstFile.delete();
		}
		zip(dstFullName, srcFile);

		long finishTime = System.currentTimeMillis();
		Log.d(TAG, "zip file consume " + (finishTime - startTime) + " ms");

		return new File(dstFullName);
	}

	/**
	 * Unlike compressFile, this does not check that srcPath exists; it relies on the tar command,
	 * and it reports failure by returning null rather than by throwing.
	 */
	public static File compressFileBySocket(String srcPath, String dstFileName,
			String dstPath) throws Exception {
		if (!hasStorage(true)) {
			throw new Exception("External Storage Not Available");
		}

		if (TextUtils.isEmpty(srcPath)) {
			throw new Exception("CompressFile Path Empty");
		}

		File backupFolder = null;
		if (TextUtils.isEmpty(dstPath)) {
			backupFolder = new File(BACKUP_FOLDER);
		} else {
			backupFolder = new File(dstPath);
		}

		if (!checkFolderExist(backupFolder)) {
			throw new Exception("Backup Folder Not Exist");
		}

		StringBuilder strBuilder = new StringBuilder();
		// The name is prefixed with the current millis, as in "/sdcard/bk/<millis>_app.tar", so
		// repeated backups of the same app get distinct files.
		strBuilder.append(backupFolder.getAbsolutePath()).append("/")
				.append(System.currentTimeMillis()).append("_")
				.append(dstFileName).append(TAR_FILE_SUFFIX);
		final String dstFullName = strBuilder.toString();

		strBuilder = new StringBuilder();
		strBuilder.append("tar czf ").append(dstFullName).append(" ")
				.append(srcPath);

		File dstFile = new File(dstFullName);
		if (dstFile != null && dstFile.exists()) {
			Log.d(TAG, "delete old existed file");
			dstFile.delete();
		}
		sendCmdsToServer(strBuilder.toString());

		// Success is judged only by whether the archive file exists after the command returns; if
		// it does not, null is returned.
		dstFile = new File(dstFullName);
		if (dstFile != null && dstFile.exists()) {
			Log.d(TAG,
					"Compress File Success, It is " + dstFile.getAbsolutePath());
		} else {
			dstFile = null;
		}

		return dstFile;

	}

	/**
	 * Copies srcPath into the backup folder under "<millis>_<source file name>" by a cp command
	 * and returns the copy, or null if it does not exist afterwards.
	 */
	public static File copyFileBySocket(String srcPath, String dstPath)
			throws Exception {
		if (!hasStorage(true)) {
			throw new Exception("External Storage Not Available");
		}

		if (TextUtils.isEmpty(srcPath)) {
			throw new Exception("CompressFile Path Empty");
		}

		File backupFolder = null;
		if (TextUtils.isEmpty(dstPath)) {
			backupFolder = new File(BACKUP_FOLDER);
		} else {
			backupFolder = new File(dstPath);
		}

		if (!checkFolderExist(backupFolder)) {
			throw new Exception("Backup Folder Not Exist");
		}

		StringBuilder strBuilder = new StringBuilder();
		// Appends the folder's File.toString(), which is the path as given, not the absolute path
		// used by compressFileBySocket.
		strBuilder.append(backupFolder).append("/")
				.append(System.currentTimeMillis()).append("_")
				.append(new File(srcPath).getName());
		final String dstFullName = strBuilder.toString();

		strBuilder = new StringBuilder();
		strBuilder.append("cp ").append(srcPath).append(" ")
				.append(dstFullName);

		File dstFile = new File(dstFullName);
		if (dstFile != null && dstFile.exists()) {
			Log.d(TAG, "delete old existed file");
			dstFile.delete();
		}
		sendCmdsToServer(strBuilder.toString());

		dstFile = new File(dstFullName);
		if (dstFile != null && dstFile.exists()) {
			Log.d(TAG, "APK File is:" + dstFullName);
		} else {
			dstFile = null;
		}

		return dstFile;
	}

	private static void sendCmdsToServer(String cmd) throws Exception {
		Log.d(TAG, "sendCmdsToServer() cmd is:" + cmd);

		CmdTransporter.getInstance().execute(cmd);
	}

	public static void decompressFileBySocket(String tarFilePath, String dataPath)
			throws Exception {
		Log.d(TAG, "------>decompressFile() tarFilePath=" + tarFilePath + " dataPath="
				+ dataPath);

		File zipFile = new File(tarFilePath);
		// The archive is checked before anything is sent, so a missing tar file throws without
		// removing dataPath.
		if (zipFile == null || !zipFile.exists()) {
			throw new Exception("Tar File Not Exist");
		}

		// The old data folder is removed first so that files absent from the archive do not remain
		// next to the restored ones.
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("rm -r ").append(dataPath);
		sendCmdsToServer(strBuilder.toString());

		// compressFileBySocket archives the data folder by its absolute path, so it unpacks from /
		strBuilder = new StringBuilder();
		strBuilder.append("tar xvf ").append(tarFilePath).append(" -C /");
		final String cmdsCopy = strBuilder.toString();

		sendCmdsToServer(cmdsCopy);

	}

	public static void chownDataFolderBySocket(PackageManager pm,
			RestoreMetaData metaData) throws Exception {
		Log.d(TAG, "chownDataFolderBySocket()");

		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = pm.getApplicationInfo(metaData.packageName,
					PackageManager.GET_GIDS);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// When the package is not installed, the lookup fails and no command is sent.
		if (applicationInfo != null) {
			Log.d("*********************", applicationInfo.uid + "");
			String uid = String.valueOf(applicationInfo.uid);

			StringBuilder strBuilder = new StringBuilder();
			// Sets both owner and group of /data/data/<package> to the app's numeric uid,
			// recursively.
			strBuilder.append("busybox chown -R ").append(uid)
					.append(":").append(uid).append(" /data/data/")
					.append(metaData.packageName);
			Log.d(TAG, strBuilder.toString());
			sendCmdsToServer(strBuilder.toString());
		}

	}

	/**
	 * Entry names start with the source's own name, so zipping folder "data" holding "x.db"
	 * produces the entry "data/x.db"; Bout is closed before Zout so its buffer is flushed into the
	 * zip first.
	 */
	public static void zip(String dstName, File file) throws Exception {
		ZipOutputStream Zout = new ZipOutputStream(
				new FileOutputStream(dstName));
		BufferedOutputStream Bout = new BufferedOutputStream(Zout);
		try {
			doZip(Zout, file, file.getName(), Bout);
		} finally {
			Bout.close();
			Zout.close();
		}
	}

	/**
	 * Extracts every entry of zipFile under dstFolder, creating folders as needed and overwriting
	 * existing files.
	 */
	public static void unzip(File zipFile, File dstFolder) throws Exception {
		Log.d(TAG, "unzip()");
		ZipInputStream Zin = new ZipInputStream(new FileInputStream(zipFile));
		BufferedInputStream Bin = new BufferedInputStream(Zin);
		ZipEntry entry;
		// The trailing separator keeps a sibling such as "/sdcard/out2" from passing the prefix
		// check for "/sdcard/out".
		String dstCanonicalPath = dstFolder.getCanonicalPath() + File.separator;
		try {
			while ((entry = Zin.getNextEntry()) != null) {
				File Fout = new File(dstFolder,entry.getName());
				// An entry like "../x" under "/sdcard/out" resolves to "/sdcard/x", which fails
				// this check and aborts the whole extraction with an exception.
				if (!Fout.getCanonicalPath().startsWith(dstCanonicalPath)) {
					Bin.close();
					Zin.close();
					throw new Exception("Zip Entry Outside Target Folder: "
							+ entry.getName());
				}
				if (entry.isDirectory()) {
					Fout.mkdirs();
					continue;
				}
				// Parent folders are created because a file entry may arrive without a preceding
				// directory entry.
				if (!Fout.exists()) {
					(new File(Fout.getParent())).mkdirs();
				}
				FileOutputStream out = new FileOutputStream(Fout);
				BufferedOutputStream Bout = new BufferedOutputStream(out);
				try {
					int b;
					// Reads through Bin, which wraps Zin, so read returns -1 at the end of the
					// current entry.
					while ((b = Bin.read()) != -1) {
						Bout.write(b);
					}
				} finally {
					Bout.close();
					out.close();
				}
			}
		} finally {
			Bin.close();
			Zin.close();
		}
	}

	/**
	 * Walks the tree depth first, adding one entry per file under the path built in base; bytes go
	 * through Bout, which wraps Zout and so writes into the entry just opened.
	 */
	private static void doZip(ZipOutputStream Zout, File file, String base,
			BufferedOutputStream Bout) throws Exception {
		Log.d(TAG, "srcFile is " + file);

		if (file.isDirectory()) {
			File[] fl = file.listFiles();
			if (fl.length == 0) {
				// An empty folder still gets an entry ending in "/", so it is kept when unzipped.
				Zout.putNextEntry(new ZipEntry(base + "/"));
			}
			for (int i = 0; i < fl.length; i++) {
				doZip(Zout, fl[i], base + "/" + fl[i].getName(), Bout);
			}
		} else {
			Zout.putNextEntry(new ZipEntry(base));
			FileInputStream In = new FileInputStream(file);
			BufferedInputStream Bin = new BufferedInputStream(In);
			try {
				int b;
				while ((b = Bin.read()) != -1) {
					Bout.write(b);
				}
				// push buffered bytes into the current entry before the next one starts
				Bout.flush();
			} finally {
				Bin.close();
				In.close();
			}
		}
	}

	/**
	 * A mounted card always counts; a read-only card counts only when write access is not
	 * required.
	 */
	public static boolean hasStorage(boolean requireWriteAccess) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else if (!requireWriteAccess
				&& Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}

		return false;
	}

	/**
	 * Creates the folder when missing and returns true for any non-null folder, whatever mkdirs
	 * returned.
	 */
	private static boolean checkFolderExist(File folder) {
		boolean flag = false;

		if (folder != null) {
			if (!folder.exists()) {
				folder.mkdirs();
			}
			flag = true;
		}

		return flag;
	}

	/**
	 * Deletes every file below path, recursing into subfolders while leaving the folders
	 * themselves in place. It returns false for a missing path or a plain file, and true only when
	 * at least one subfolder was found; a folder that holds only files is emptied but gives false.
	 */
	public static boolean delAllFile(String path) {
		System.out.println("delAllFile path:" + path);

		boolean flag = false;
		File file = new File(path);

		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}

		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				FileUtils.delAllFile(path + "/" + tempList[i]);
				flag = true;
			}
		}

		return flag;
	}

}
