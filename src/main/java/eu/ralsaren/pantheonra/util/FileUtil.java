package eu.ralsaren.pantheonra.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.monitor.Log;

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
 * Has only static methods and no fields, so calls share no state beyond the files themselves.
 */
public class FileUtil {

    /**
     * Copy a file into the app private folder.
     * @param src path from which to copy
     * @param dst name of the private file in which to copy
     * @throws PantheonError if a file can't be opened or the bytes can't be transferred
     */
    public static void deployFile(final String src, final String dst) throws PantheonError {
        // Streams are opened one at a time so each failure maps to its own error resource, with
        // the exception message passed as the format argument; a missing src is reported before
        // dst is opened.
        Log.debug("FileUtil", "deployFile " + src + " -> " + dst);
        final Context context = PantheonRAApplication.getContext();
        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel inChannel = null, outChannel = null;
        try {
            // Open the files
            try {
                fis = new FileInputStream(src);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new PantheonError(R.string.error_copy_file_open_src_arg, e, e.getMessage());
            }
            try {
                // MODE_PRIVATE truncates an existing private file of that name, so a redeploy
                // replaces it rather than appending.
                fos = context.openFileOutput(dst, Context.MODE_PRIVATE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new PantheonError(R.string.error_copy_file_open_dst_arg, e, e.getMessage());
            }
            inChannel  = fis.getChannel();
            outChannel = fos.getChannel();
            try {
                // Copies the source's full current size, starting at offset 0 of the destination.
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            } catch (IOException e) {
                e.printStackTrace();
                throw new PantheonError(R.string.error_copy_file_cant_transfer_bytes_arg, e, e.getMessage());
            }
        } finally {
            // Channels are closed before their streams, and close failures are swallowed so they
            // can't replace the PantheonError thrown in the try block.
            if (inChannel != null)
                try { inChannel.close(); } catch (IOException ignore) { }
            if (outChannel != null)
                try { outChannel.close(); } catch (IOException ignore) { }
            if (fos != null)
                try { fos.close(); } catch (IOException ignore) { }
            if (fis != null)
                try { fis.close(); } catch (IOException ignore) { }
        }
    }

    /**
     * Returns the given filename extension, including the dot.
     */
    public static String getExtension(String name) {
        if (name == null) {
            return null;
        }
        String ext = "";
        // Only a dot after the first character counts: "photo.tar.gz" gives ".gz", while ".hidden"
        // and "noext" both give the empty string.
        int i = name.lastIndexOf('.');

        if (i > 0) {
            ext = name.substring(i);
        }
        return ext;
    }

    public static void saveFileToPrivateDir(final String name, byte[]data) throws PantheonError {
        try {
            //write the file
            Context context = PantheonRAApplication.getContext();
            FileOutputStream output = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                // Any failure, including a null data array, surfaces as
                // PantheonError(error_open_file) with the cause attached, and the finally closes
                // the stream even when the write fails.
                output.write(data, 0, data.length);
                output.flush();
            } finally {
                output.close();
            }
        } catch (Exception e) {
            throw new PantheonError(R.string.error_open_file, e);
        }
    }

    public static void saveUtf8ToPrivateDir(final String name, final String data) throws PantheonError {
        try {
            //write the file
            Context context = PantheonRAApplication.getContext();
            FileOutputStream output = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                // Encoded explicitly as UTF-8 so the stored bytes don't depend on the device's
                // default charset.
                byte []bytes = data.getBytes("UTF-8");
                output.write(bytes, 0, bytes.length);
                output.flush();
            } finally {
                output.close();
            }
        } catch (Exception e) {
            throw new PantheonError(R.string.error_open_file, e);
        }
    }


    public static void saveBase64ToPrivateDir(final String name, final String base64) throws PantheonError {
        try {
            //write the file
            Context context = PantheonRAApplication.getContext();
            FileOutputStream output = context.openFileOutput(name, Context.MODE_PRIVATE);
            try {
                // Malformed base64 makes decode throw IllegalArgumentException, which becomes a
                // PantheonError; by then openFileOutput has already truncated the file, so it is
                // left empty.
                byte []bytes = Base64.decode(base64, Base64.DEFAULT);
                output.write(bytes, 0, bytes.length);
                output.flush();
            } finally {
                output.close();
            }
        } catch (Exception e) {
            throw new PantheonError(R.string.error_open_file, e);
        }
    }

    public static String loadBase64FromPrivateDir(final String name) throws PantheonError {
        try {
            //load the file
            Context context = PantheonRAApplication.getContext();
            FileInputStream input = context.openFileInput(name);
            try {
                byte[] bytes = inputStreamToByteArray(input);
                // NO_WRAP gives a single line with no newlines, which saveBase64ToPrivateDir
                // decodes back to the same bytes.
                return Base64.encodeToString(bytes, Base64.NO_WRAP);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            throw new PantheonError(R.string.error_open_file, e);
        }
    }

    /** Saves a bitmap to the given @param name.
     */
    public static void saveBitmap(String name, Bitmap bmp) throws PantheonError {
        try {
            Context context = PantheonRAApplication.getContext();
            // getDir creates the pictures folder on first use; deleteBitmap and getPicturesDir
            // repeat this lookup, so all picture helpers share one folder.
            File dir = context.getDir(Site.getPicturesDirname(), Context.MODE_PRIVATE);
            File myFile = new File(dir, name);
            FileOutputStream output = new FileOutputStream(myFile);
            //write the JPG
            try {
                // Quality 90 of 100; the file is JPEG whatever extension the name carries.
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, output);
                output.flush();
            } finally {
                output.close();
            }
        } catch (Exception e) {
            throw new PantheonError(R.string.error_open_file, e);
        }
    }

    /**
     * Deletes a bitmap from disk called @param name.
     * @return true on success false on failure
     */
    public static boolean deleteBitmap(String name) {
        if (name == null) {
            return false;
        }
        Context context = PantheonRAApplication.getContext();
        File dir = context.getDir(Site.getPicturesDirname(), Context.MODE_PRIVATE);
        File myFile = new File(dir, name);
        // File.delete returns false both when the file is missing and when deletion fails, so
        // callers can't tell these apart.
        return myFile.delete();
    }

    public static File getPicturesDir() {
        Context context = PantheonRAApplication.getContext();
        return context.getDir(Site.getPicturesDirname(), Context.MODE_PRIVATE);
    }
    public static void saveBitmapBase64(String name, String bmp) throws PantheonError {
        try {
            File dir = FileUtil.getPicturesDir();
            File myFile = new File(dir, name);
            FileOutputStream output = new FileOutputStream(myFile);
            //write the JPG
            try {
                // The decoded bytes are written without re-encoding, so the file holds whatever
                // image format the base64 carried.
                byte[] decoded = Base64.decode(bmp, Base64.DEFAULT);
                output.write(decoded);
                output.flush();
            } finally {
                output.close();
            }
        } catch (Exception e) {
            throw new PantheonError(R.string.error_open_file, e);
        }
    }

    public static Bitmap loadBitmap(String picturePath) throws PantheonError {
        try {
            File dir = FileUtil.getPicturesDir();
            File myFile = new File(dir, picturePath);
            FileInputStream input = new FileInputStream(myFile);
            //read the JPG
            try {
                // decodeStream returns null rather than throwing when the bytes aren't a decodable
                // image, so callers get null, not a PantheonError, in that case.
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            throw new PantheonError(R.string.error_open_file, e);
        }
    }

    public static String loadBitmapBase64(String picturePath) throws PantheonError {
        try {
            File dir = FileUtil.getPicturesDir();
            File myFile = new File(dir, picturePath);
            FileInputStream input = new FileInputStream(myFile);
            //read the JPG
            try {
                // Reads the raw file bytes, not a decoded bitmap, so this pairs with
                // saveBitmapBase64 for a byte-exact round trip.
                byte[] bytes = inputStreamToByteArray(input);
                return Base64.encodeToString(bytes, Base64.NO_WRAP);
            } finally {
                input.close();
            }
        } catch (Exception e) {
            throw new PantheonError(R.string.error_open_file, e);
        }
    }

    public static byte[] inputStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        // Reads 8 KiB chunks until read returns -1, holding the whole stream in memory; the stream
        // is left open for the caller to close.
        int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];
        int len;
        while ((len = is.read(buffer, 0, buffer.length)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        byteBuffer.flush();
        return byteBuffer.toByteArray();
    }

    /**
     * A relative name resolves against the process working directory, not the app's files dir;
     * readPrivateFile resolves against getFilesDir instead.
     */
    public static byte[] readFile(String filename) throws IOException {
        File file = new File(filename);
        return readFile(file);
    }

    public static byte[] readPrivateFile(final String filename) throws IOException {
        File dir = PantheonRAApplication.getContext().getFilesDir();
        File file = new File(dir, filename);
        return readFile(file);
    }

    public static byte[] readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            long longlength = f.length();
            // Narrowing check: a 3 GB length (3221225472) cast to int becomes -1073741824, which
            // differs from the long, so files of 2 GB or more are rejected before an array of the
            // wrong size is allocated.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            byte[] data = new byte[length];
            // readFully keeps reading until the array is full and throws EOFException if the file
            // ends first.
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }

    public static void writeToStick(final String filename, final byte[] data) throws IOException {
        // When no USB dir is found, this overload returns without writing and without error,
        // whereas the File overload throws.
        String usbDriveFilename = FileUtil.getBestGuessUsbPath();
        if (usbDriveFilename != null) {
            File usbDir = new File(usbDriveFilename);
            File file = new File(usbDir, filename);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
        }
    }

    public static void writeToStick(final String filename, File sourceFile) throws IOException {
        String usbDriveFilename = FileUtil.getBestGuessUsbPath();
        if (usbDriveFilename == null) {
            throw new IOException("no USB detected");
        }
        File usbDir = new File(usbDriveFilename);
        File file = new File(usbDir, filename);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            FileInputStream fis = new FileInputStream(sourceFile);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // The loop stops on a read of 0 or -1; FileOutputStream has already created or
                // truncated the target.
                while ((read = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
            } finally {
                fis.close();
            }
        } finally {
            fos.close();
        }
    }

    public static void writeDatabaseBackupToInternalStorage(Activity activity, final String filename, final byte[] data) throws IOException {
        // cleanup old database backups
        String []filesList = activity.getFilesDir().list();
        for (String name : filesList) {
            if (name.startsWith("pantheon-backup") && name.endsWith(".zip")) {
                activity.deleteFile(name);
            }
        }
        FileOutputStream fos = activity.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }

    public static void writeDatabaseBackupToInternalStorage(Activity activity, final String filename, File file) throws IOException {
        // cleanup old database backups
        String []filesList = activity.getFilesDir().list();
        for (String name : filesList) {
            if (name.startsWith("pantheon-backup") && name.endsWith(".zip")) {
                activity.deleteFile(name);
            }
        }
        // The source is opened only after cleanup, so a missing source throws
        // FileNotFoundException with the old backups already deleted.
        FileInputStream fis = new FileInputStream(file);
        try {
            FileOutputStream fos = activity.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
            } finally {
                fos.close();
            }
        } finally {
            fis.close();
        }
    }

    public static void writeDataToFileProvider(final Context c, final String filename, final String fileType, File database) throws IOException {
        File filesDir = c.getFilesDir();
        // fileType is appended to the absolute files dir path, so "backup" yields files/backup.
        String subdirPath = "/" + fileType;
        File dir = new File(filesDir.getAbsolutePath() + subdirPath);
        // If the dir can't be created, listFiles returns null and the cleanup loop is skipped; the
        // FileOutputStream below then fails.
        dir.mkdirs();
        File[] filesList = dir.listFiles();
        if (filesList != null) {
            for (File file: filesList) {
                // subdirPath is always "/" + fileType, so these prefix checks test fileType itself;
                // "pdfs" would also take the pdf branch. Backup dirs lose only matching zip
                // archives. Pdf and csv dirs are fully emptied, so after the copy they hold just
                // the new file. Other types keep everything.
                if(subdirPath.startsWith("/backup")) {
                    if (file.getName().startsWith("pantheon-backup") && file.getName().endsWith(".zip")) {
                        Log.debug("FileProvider", "Deleting: " + file);
                        file.delete();
                    }
                }
                else if(subdirPath.startsWith("/pdf")) {
                    Log.debug("FileProvider", "Deleting: " + file);
                    file.delete();
                }
                else if(subdirPath.startsWith("/csv")) {
                    Log.debug("FileProvider", "Deleting: " + file);
                    file.delete();
                }
            }
        }
        // The new file is created only after cleanup, so it is never deleted by the loop above.
        File file = new File(dir, filename);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            FileInputStream fis = new FileInputStream(database);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = fis.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
            } finally {
                fis.close();
                // This log sits in the inner finally, so "Create" is logged even when the copy
                // threw.
                Log.debug("FileProvider", "Create: " + file);
            }
        } finally {
            fos.close();
        }
    }

    public static Uri calculateRelativeUri(Activity activity, String filePath) {
        String sdCard = PantheonRAApplication.getContext().getExternalFilesDir(null).getAbsolutePath();
        // Climbs from the external files dir to the root with one "/.." per slash in its path,
        // then appends the absolute private files dir. The char array holds NUL chars, each
        // replaced by "/..". For "/storage/emulated/0/Android/data/app/files" (7 slashes) it
        // appends seven "/.." and then "/data/.../files/" + filePath, giving a file: Uri written
        // relative to external storage that resolves to the private file.
        return Uri.fromFile(new File(sdCard + new String(new char[sdCard.replaceAll("[^/]", "").length()]).replace("\0", "/..") + activity.getFilesDir() + "/" + filePath));
    }

    public static String getBestGuessUsbPath() {
        File external = PantheonRAApplication.getContext().getExternalFilesDir(null);
        // Searches the parent of the app's external files dir, one level above "files".
        File parent = external.getParentFile();
        String[] filesList = parent.list();
        // Each entry is tried against the patterns in order. Because ".*usb.*" covers the other
        // usb patterns, any name containing usb, or equal to udisk, matches. The first matching
        // entry in listing order wins, and File.list guarantees no order.
        String[] regPatternsArr = new String[] { "udisk", "usb_storage", "usb", "usb.*", ".*usb", ".*usb.*" };
        if (filesList != null) {
            for (String fn : filesList) {
                for (String patt : regPatternsArr) {
                    if (fn.toLowerCase(Locale.US).matches(patt)) {
                        File pathFile = new File(parent, fn);
                        return pathFile.getAbsolutePath();
                    }
                }
            }
        }
        return null;
    }

    public static int copy(InputStream inputStream, OutputStream result) throws IOException {
        byte[] buffer = new byte[8192];
        int total = 0;
        int count;
        // Returns the byte count copied; reading stops on a read of 0 or -1, and neither stream is
        // closed.
        while ((count = inputStream.read(buffer)) > 0) {
            result.write(buffer, 0, count);
            total += count;
        }
        return total;
    }

    public static long getFileSize(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Opening for read makes a missing file throw FileNotFoundException, where File.length
            // would return 0.
            return f.length();
        } finally {
            f.close();
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        if (!dst.exists()) {
            dst.createNewFile();
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            // The streams are reachable only through their channels, so closing each channel also
            // closes its stream.
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    public static void deleteFileFromPrivateDir(String filename) {
        Context context = PantheonRAApplication.getContext();
        // The boolean from deleteFile is dropped; a missing file is not an error here.
        context.deleteFile(filename);
    }

    public static void saveTempFile(String filename, InputStream inputStream) throws IOException {
        File file = new File(PantheonRAApplication.getContext().getCacheDir(), filename);
        // Any earlier file of that name is removed first; the caller's stream is read to its end
        // but not closed here, so the caller still owns it.
        if (file.exists())
            file.delete();

        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        OutputStream outputStream = new FileOutputStream(file);
        try {
            byte data[] = new byte[8192];
            int count;

            while ((count = bufferedInputStream.read(data)) != -1) {
                outputStream.write(data, 0, count);
            }

            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    public static FileInputStream readTempFile(String filename) throws FileNotFoundException {
        File file = new File(PantheonRAApplication.getContext().getCacheDir(), filename);
        // The caller owns and must close the returned stream; a missing file throws
        // FileNotFoundException.
        return new FileInputStream(file);
    }

    public static void deleteTempFile(String filename) {
        File file = new File(PantheonRAApplication.getContext().getCacheDir(), filename);
        if (file.exists())
            file.delete();
    }

    public static File getSharedPreferencesDir() {
        // Built from dataDir rather than looked up, and not checked for existence.
        return new File(PantheonRAApplication.getContext().getApplicationInfo().dataDir, "shared_prefs");
    }

    public static File getExternalDocumentsDir() {
        // A shared public directory, not app-scoped; it may not exist yet, which
        // getInitialDirectory checks.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    public static boolean privateFileExists(String filename) {
        try {
            PantheonRAApplication.getContext().openFileInput(filename).close();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            // It was opened, so it exists; only the close failed.
        }
        return true;
    }

    public static boolean checkFolderExists(String filepath) {
        File folder = new File(filepath);
        // True only for an existing directory; an existing regular file gives false.
        return folder.exists() && folder.isDirectory();
    }


    /** The app's private files dir, where openFileOutput/saveFileToPrivateDir write. */
    public static File getPrivateDir() {
        return PantheonRAApplication.getContext().getFilesDir();
    }

    /** The app's external files dir (may be null when no external storage is mounted). */
    public static File getExternalFilesPath() {
        return PantheonRAApplication.getContext().getExternalFilesDir(null);
    }

    /**
     * Starting directory for a file picker: the USB stick when one is found, else the public
     * documents dir when it exists, else null (callers then fall back to the external files dir).
     */
    public static String getInitialDirectory() {
        String usb = getBestGuessUsbPath();
        // checkFolderExists confirms the guessed entry is a directory, because the name match
        // alone also accepts plain files.
        if (usb != null && checkFolderExists(usb)) {
            return usb;
        }
        File documents = getExternalDocumentsDir();
        if (documents != null && documents.isDirectory()) {
            return documents.getAbsolutePath();
        }
        return null;
    }

    /**
     * Copies src into files/subdirName/fileName (made when missing), so a FileProvider can serve
     * it. Earlier exports of the same kind in that dir (pantheon-backup*.zip under backup, every
     * file under pdf or csv) are deleted first.
     */
    public static void copyToFilesDir(Context context, String fileName, String subdirName, File src) throws IOException {
        File subdir = new File(context.getFilesDir(), subdirName);
        subdir.mkdirs();
        File[] list = subdir.listFiles();
        if (list != null) {
            for (File f : list) {
                // For backup-prefixed dirs only pantheon-backup*.zip files count as old; for pdf-
                // or csv-prefixed dirs every file does; any other dir keeps everything. Prefix
                // checks mean names like "pdfs" or "csvexport" also take these branches.
                boolean old = subdirName.startsWith("backup")
                        ? f.getName().startsWith("pantheon-backup") && f.getName().endsWith(".zip")
                        : subdirName.startsWith("pdf") || subdirName.startsWith("csv");
                if (old) {
                    Log.debug("FileProvider", "Deleting: " + f);
                    f.delete();
                }
            }
        }
        File dst = new File(subdir, fileName);
        FileOutputStream fos = new FileOutputStream(dst);
        try {
            FileInputStream fis = new FileInputStream(src);
            try {
                // copy leaves both streams open; the nested finally blocks close input before
                // output.
                copy(fis, fos);
            } finally {
                fis.close();
            }
        } finally {
            fos.close();
        }
        // Logged only after the copy and both closes succeeded.
        Log.debug("FileProvider", "Create: " + dst);
    }
}
