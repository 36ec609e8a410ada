/*
 * Static helpers for reading, writing, copying and deleting files in the app's private storage,
 * plus lookups of external, shared-preference and USB directories. Each method fetches the
 * application context when called and resolves one of several roots: the files directory used by
 * openFileInput/openFileOutput, the private pictures directory named by Site.getPicturesDirname(),
 * the cache directory, or an explicit File. Many reads and writes wrap any failure into
 * AppException with a string resource, while the lower-level byte and copy helpers let IOException
 * through. The Base64 writers and readers come in pairs per root, so data written by one is read
 * back by its partner.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;
import error.AppException;
import eu.ralsaren.pantheonra.Site;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Locale;

/**
 * Holds no state; every path is resolved against the context on each call.
 */
@SuppressLint("WorldReadableFiles")
public class FileUtil {

	/* *******************************************************************************
	 *
	 * Files in internal storage
	 *
	 */

	/**
	 * Read binary contents of a file from files directory and encode it into BASE64 string
	 *
	 * @param fileName File name - relative to file directory
	 * @return BASE64 encoded file contents
	 * @throws AppException if file not found etc
	 */
    public static String readFileBase64(String fileName) throws AppException {
        // fileName is opened inside the files directory, so it must be a plain name; openFileInput
        // rejects path separators, and that error is also reported as AppException.
        try {
            Context context = PantheonRAApplication.getContext();
            FileInputStream input = context.openFileInput(fileName);
            try {
                byte[] bytes = readAllBytes(input);
                // NO_WRAP keeps the result on one line; writeBase64File decodes with DEFAULT,
                // which accepts it.
                return Base64.encodeToString(bytes, Base64.NO_WRAP);
            } finally {
                // Closing in finally releases the descriptor even when reading fails; the catch
                // below then turns the failure into AppException.
                input.close();
            }
        } catch (Exception e) {
            throw new AppException(R.string.error_open_file, e);
        }
    }
	
	/**
	 * Resolves path against getAppDir(), the same pictures directory saveBitmapJpeg writes to.
	 * BitmapFactory returns null rather than throwing when the bytes are not an image, so an
	 * undecodable file gives null while a missing one gives AppException.
	 */
	public static Bitmap readBitmap(String path) throws AppException {
		try {
            File dir = FileUtil.getAppDir();
            File file = new File(dir, path);
            FileInputStream input = new FileInputStream(file);
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            throw new AppException(R.string.error_open_file, e);
        }
	}

	/**
	 * Same as readFileBase64 but relative to the pictures directory, so path may include
	 * subfolders that exist there; pairs with writeBase64ToDir.
	 */
	public static String readFileBase64InDir(String path) throws AppException {
        try {
			File dir = FileUtil.getAppDir();
			File file = new File(dir, path);
            FileInputStream input = new FileInputStream(file);
            try {
                byte[] bytes = readAllBytes(input);
                return Base64.encodeToString(bytes, Base64.NO_WRAP);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            throw new AppException(R.string.error_open_file, e); 
        }
    }
	
	/**
	 * Reads to end of stream in 8 KB chunks and returns everything read; the stream is left open
	 * for the caller to close, and an empty stream yields a zero-length array.
	 */
	public static byte[] readAllBytes(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		while (true) {
			// read may return fewer bytes than the buffer holds, so only count bytes are copied
			// each pass; -1 marks the end.
			int count = in.read(buffer, 0, buffer.length);
			if (count == -1) break;
			bos.write(buffer, 0, count);
		}
		bos.flush();
		return bos.toByteArray();
	}

    /**
     * Decodes base64content and replaces fileName in the files directory; MODE_PRIVATE truncates
     * existing content. Invalid Base64 makes decode throw IllegalArgumentException, reported as
     * AppException after the file was already opened and truncated.
     */
    public static void writeBase64File(String fileName, String base64content) throws AppException {
        try {
            Context appContext = PantheonRAApplication.getContext();
            FileOutputStream out = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
            	byte[] bytes = Base64.decode(base64content, Base64.DEFAULT);
                out.write(bytes, 0, bytes.length);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            throw new AppException(R.string.error_open_file, e); 
        }
    }

    /**
     * File operations relative to app directory (where photos are saved)
     */
    public static void writeBase64ToDir(String path, String base64content) throws AppException {
        // Overwrites path inside the pictures directory; parent folders must already exist because
        // FileOutputStream does not create them.
        try {
			File dir = FileUtil.getAppDir();
			File file = new File(dir, path);
            FileOutputStream out = new FileOutputStream(file);
            try {
            	byte[] bytes = Base64.decode(base64content, Base64.DEFAULT);
            	out.write(bytes);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            throw new AppException(R.string.error_open_file, e);
        }
    }
    
	/**
	 * Writes image as JPEG at quality 90 into the pictures directory, replacing any file at path;
	 * the directory is built the same way as getAppDir().
	 */
	public static void saveBitmapJpeg(String path, Bitmap image) throws AppException {
		try {
            Context appContext = PantheonRAApplication.getContext();
            File dir = appContext.getDir(Site.getPicturesDirname() , Context.MODE_PRIVATE);
            File file = new File(dir, path);
            FileOutputStream output = new FileOutputStream(file);
            try {
                image.compress(Bitmap.CompressFormat.JPEG, 90, output);
                output.flush();
            } finally {
                output.close();
            }
        } catch (Exception e) {
            throw new AppException(R.string.error_open_file, e);
        }
	}

	/**
	 * Reports whether a files-directory entry can be opened. Only FileNotFoundException counts as
	 * absent; any other IOException, such as one from close, is treated as present.
	 */
	public static boolean fileExists(String path) {
		try {
			Context context = PantheonRAApplication.getContext();
            context.openFileInput(path).close();
		    return true;
		} catch (FileNotFoundException ex) {
			return false;
		} catch (IOException ex) {
			return true;
		}
	}
	
	/**
	 * Loads the whole file in one read, sized from its length.
	 */
	public static byte[] readFileBytes(File file) throws IOException {
		
	    RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
        	long longLength = raf.length();
		    int length = (int) longLength;
		    // The cast is checked by comparing back: a 3 GB file (3,221,225,472 bytes) casts to
		    // -1,073,741,824, which differs from the long, so an IOException is thrown instead of
		    // allocating.
		    if (length != longLength) throw new IOException("File size >= 2 GB");
		    byte[] data = new byte[length];
		    raf.readFully(data);
		    return data;
        } finally {
        	raf.close();
        }
	}
	
	/**
	 * Resolved against getFilesDir(), the directory openFileInput uses, so path may contain
	 * subfolders.
	 */
	public static byte[] readFilesDirBytes(String path) throws IOException {
		Context context = PantheonRAApplication.getContext();
		File dir = context.getFilesDir();
		File file = new File(dir, path);
		return readFileBytes(file);
	}

    /**
     * Returns an open stream on a cache file; the caller must close it, and a missing file raises
     * FileNotFoundException.
     */
    public static FileInputStream openCacheFile(String path) throws FileNotFoundException {
        Context context = PantheonRAApplication.getContext();
        File dir = context.getCacheDir();
        File file = new File(dir, path);
        return new FileInputStream(file);
    }

	/**
	 * A null path returns false without touching storage; otherwise the result is File.delete's,
	 * which is also false when the file is absent.
	 */
	public static boolean deleteDirFile(String path) {
		if (path == null) return false;
		Context context = PantheonRAApplication.getContext();
        File dir = context.getDir(Site.getPicturesDirname() , Context.MODE_PRIVATE);
		File file = new File(dir, path);
		return file.delete();
	}
	
	/**
	 * The boolean from Context.deleteFile is dropped, so a missing file passes without notice.
	 */
	public static void deletePrivateFile(String path) {
		Context context = PantheonRAApplication.getContext();
		context.deleteFile(path);
	}
	
	/* *******************************************************************************
	 *
	 * Directories and external storage
	 *
	 */
	
	/**
	 * Get private application directory where pictures are stored
	 * 
	 * @return Directory
	 */
	public static File getAppDir() {
		// getDir creates the directory when it does not exist yet, so callers can write into it
		// directly.
		Context context = PantheonRAApplication.getContext();
        return context.getDir(Site.getPicturesDirname() , Context.MODE_PRIVATE);
	}
	
	/**
	 * Get application shared preferences directory.
	 *
	 * @return Directory
	 */
	public static File getSharedPrefsDir() {
		Context context = PantheonRAApplication.getContext();
		// Built by name from dataDir rather than looked up, so the folder may not exist if no
		// preferences were ever saved.
		return new File(context.getApplicationInfo().dataDir, "shared_prefs");
	}

    /**
     * Get the extension of a file.
     *
     * @param filename The name of the file
     *
     * @return The extension including the dot, or an empty string if there is none
     */
    public static String getFileExtension(String filename)
    {
        if(filename == null) {
            return null;
        }
        // "photo.jpg" gives ".jpg"; "archive" (index -1) and ".profile" (index 0) both give "", so
        // a leading dot is not treated as an extension.
        int dotPosition = filename.lastIndexOf('.');
        return dotPosition > 0 ? filename.substring(dotPosition) : "";
    }
    
    public static String findUsbPath() {
		// Lists the entries of the parent of this app's external files directory and returns the
		// absolute path of the first whose lower-cased name matches a pattern.
		File rootDir = PantheonRAApplication.getContext().getExternalFilesDir(null).getParentFile();
		String[] names = rootDir.list();
		if (names != null) {
			for(String name:names) {
				// Patterns are full regular expressions matched against the whole name, so "usb"
				// matches only exactly "usb" while ".*usb.*" catches any name containing it;
				// entries are tried in list order and the first entry hitting any pattern wins.
				for(String pattern:new String[]{"udisk", "usb_storage", "usb", "usb.*", ".*usb", ".*usb.*"}) {
					if (name.toLowerCase(Locale.US).matches(pattern)) {
						return new File(rootDir, name).getAbsolutePath();
					}
				}
			}
		}
		// null when no entry matches or the directory cannot be listed.
		return null;
	}
    
    /**
     * Get public documents directory
     * 
     * @return Public documents dir
     */
    public static File getDocumentsDir() {
    	// DIRECTORY_DOCUMENTS exists from API 19; older devices fall back to the app-specific
    	// external files directory, which is null when external storage is unavailable.
    	if (Build.VERSION.SDK_INT >= 19) {
    		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    	} else {
    		File dir = PantheonRAApplication.getContext().getExternalFilesDir(null);
    		return dir;
    	}
	}
    
    /**
     * Opens the file only to read its length, so a missing file raises FileNotFoundException
     * rather than yielding 0 as File.length would.
     */
    public static long fileLength(File file) throws IOException {
    	RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
	    	long length = raf.length();
	    	return length;
		} finally {
        	raf.close();
        }
    }
    
    /**
     * Overwrites dst with the bytes of src through file channels; opening dst truncates it.
     */
    public static void copyFile(File src, File dst) throws IOException {
        if (!dst.exists()) {
            dst.createNewFile();
        }
        FileChannel in = null, out = null;
        try {
            in = new FileInputStream(src).getChannel();
            out = new FileOutputStream(dst).getChannel();

            // Copies from position 0 up to the source size taken at this moment.
            out.transferFrom(in, 0, in.size());
        } finally {
            // Both channels are closed even when opening dst or the transfer fails.
            if (in != null) {
                in.close();   
            }
            if (out != null) {
                out.close();   
            }
        }   
    }

    /**
     * Copies an absolute source path into the files directory under dstPath. Each stage has its
     * own error resource carrying the exception message, so callers can tell open-source,
     * open-destination and transfer failures apart.
     */
    public static void deployFile(String srcPath, String dstPath) throws AppException {
        FileInputStream src = null;
        FileOutputStream dst = null;
        Log.debug("FileUtil", "deployFile " + srcPath + " -> " + dstPath);
        Context context = PantheonRAApplication.getContext();
        FileChannel dstChannel = null, srcChannel = null;
        try {
            try {
                src = new FileInputStream(srcPath);
            } catch (FileNotFoundException e) { e.printStackTrace(); throw new AppException(R.string.error_copy_file_open_src_arg, e, e.getMessage()); }
            srcChannel = src.getChannel();

            try {
                // Mode 0 is MODE_PRIVATE, so an existing destination is truncated.
                dst = context.openFileOutput(dstPath, 0);
            } catch (FileNotFoundException e) { e.printStackTrace(); throw new AppException(R.string.error_copy_file_open_dst_arg, e, e.getMessage()); }
            dstChannel = dst.getChannel();
            try {
                dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
            } catch (IOException e) { e.printStackTrace(); throw new AppException(R.string.error_copy_file_cant_transfer_bytes_arg, e, e.getMessage()); }
        } finally {
            // Channels are closed before their streams, and close errors are swallowed so they
            // cannot replace the AppException already in flight.
            if (srcChannel != null) {
                try {
                    srcChannel.close();
                } catch (IOException ignored) { }
            }
            if (dstChannel != null) {
                try {
                    dstChannel.close();
                } catch (IOException ignored) { }
            }
            if (dst != null) {
                try {
                    dst.close();
                } catch (IOException ignored) { }
            }
            if (src  != null) {
                try {
                    src.close();
                } catch (IOException ignored) { }
            }
        }
    }

    /**
     * Copies until end of stream and returns the number of bytes written; neither stream is closed
     * or flushed here.
     */
    public static int copyStream(InputStream src, OutputStream dst) throws IOException {
        int done = 0;
        byte[] buf = new byte[8192];
        int actual;
        while ((actual = src.read(buf)) > 0) {
            dst.write(buf, 0, actual);
            done += actual;
        }
        return done;
    }

    /**
     * Copy files into subdirs of application directory. If needed remove all other files
     * from subdir.
     * 
     * @param fileName File name in subdir
     * @param subdirName Subdirectory name
     * @param src Source file
     * @throws IOException If failed
     */
    public static void copyIntoSubdir(Context context, String fileName, String subdirName, File src) throws IOException {
    	File root = context.getFilesDir();
    	// The leading slash serves both the path join and the prefix checks below, e.g. "pdf"
    	// becomes "/pdf"; "backups" would also pass the "/backup" check.
    	subdirName = "/" + subdirName;
    	File subdir = new File(root.getAbsolutePath() + subdirName);
    	subdir.mkdirs();

    	File[] list = subdir.listFiles();
    	if (list != null) {
	    	for(int i=0; i < list.length;++i) {
	    		File f = list[i];
	    		// Cleanup depends on the prefix: backup folders lose only zip files with the
	    		// backup prefix, pdf and csv folders are emptied entirely, other folders keep
	    		// everything. Deleting runs before the copy, so a pdf or csv folder ends up
	    		// holding just the new file.
	    		if (subdirName.startsWith("/backup")) {
	    			if ((f.getName().startsWith("pantheon-backup") && f.getName().endsWith(".zip"))) {
	    				Log.debug("FileProvider", "Deleting: " + f);
	    				f.delete();
	    			}
	    		} else if (subdirName.startsWith("/pdf")) {
	    			Log.debug("FileProvider", "Deleting: " + f);
    				f.delete();
	    		} else if (subdirName.startsWith("/csv")) {
	    			Log.debug("FileProvider", "Deleting: " + f);
	    			f.delete();
	    		}
	    	}
    	}

    	File dst = new File(subdir, fileName);

        // dst is created before src is opened, so if src is missing the empty dst stays behind.
        FileOutputStream fos = new FileOutputStream(dst);
		try {
		    FileInputStream fis = new FileInputStream(src);
		    try {
	            byte[] buffer = new byte[8192];
	            int rb = 0;
	            while((rb = fis.read(buffer)) > 0) fos.write(buffer, 0, rb);
	    	} finally {
	    		fis.close();
	            // Logged in finally, so this line appears even when the copy stopped partway.
	            Log.debug("FileProvider", "Create: " + dst);
	    	}
		} finally {
			fos.close();
		}
    }

	public static boolean isExistingDirectory(String target) {
		File dir = new File(target);
		return dir.exists() && dir.isDirectory();
	}

    /**
     * Encodes text as UTF-8 and replaces fileName in the files directory; a null text throws
     * inside the try and surfaces as AppException.
     */
    public static void writeText(String fileName, String text) throws AppException {
        try {
            Context context = PantheonRAApplication.getContext();
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                byte[] data = text.getBytes("UTF-8");
                out.write(data, 0, data.length);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            throw new AppException(R.string.error_open_file, e);
        }
	}

    /**
     * Like writeText but for raw bytes; null data is reported as AppException.
     */
    public static void writeBytes(String fileName, byte[] data) throws AppException {
        try {
            Context context = PantheonRAApplication.getContext();
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(data, 0, data.length);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            throw new AppException(R.string.error_open_file, e);
        }
	}

    /**
     * Replaces fileName in the cache directory with the rest of stream. The wrapped input is never
     * closed here, so the caller keeps ownership of stream and must close it.
     */
    public static void saveStreamToCache(String fileName, InputStream stream) throws IOException {
        Context context = PantheonRAApplication.getContext();
        File outFile = new File(context.getCacheDir(), fileName);
        if (outFile.exists()) {
            outFile.delete();
        }
        BufferedInputStream in = new BufferedInputStream(stream);
        OutputStream out = new FileOutputStream(outFile);
        try {
            byte[] buffer = new byte[8192];
            int dataSize;
            while ((dataSize = in.read(buffer)) != -1) {
                out.write(buffer, 0, dataSize);
            }
            out.flush();
        } finally {
            out.close();
        }
    }
}
