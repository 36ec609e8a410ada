/*
 * Builds and restores zip backups of the app database, pictures, settings and shared preferences.
 * backupToFile deflates the database into an inner zip, encrypts it unless the password is empty,
 * then writes an outer zip of mostly STORED entries and records the result in the instance fields
 * read by getBackupFile and getEncodedKey. restoreBackup is static and independent of those
 * fields: it checks the password against the "secret2" entry, rebuilds the database from the
 * "database" entry through DbSession and copies pictures back. Settings, signature, "lcinfo.sup"
 * and preferences are written by backup but only logged on restore.
 */
package backup;

import android.text.TextUtils;
import android.util.Base64;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import eu.ralsaren.pantheonra.util.FileUtil;

import error.AppException;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;

import db.DbSession;

import crypto.DigestUtil;

public class BackupManager {
    /**
     * Base64 (NO_WRAP) of the wrapped key when the backup was encrypted, otherwise ""; stays null
     * until backupToFile finishes without throwing.
     */
    private String encodedKey;
    /**
     * Temporary zip in the cache directory, assigned as the very last step of backupToFile.
     */
    private File backupFile;

    /**
     * Copies the stream into a new entry using the ZipOutputStream default method, which is
     * DEFLATED. The input stream is not closed here; the caller owns it.
     */
    private static void writeStreamEntry(ZipOutputStream aOut, String aEntryName, InputStream aInputStream) throws IOException {
        aOut.putNextEntry(new ZipEntry(aEntryName));

        int count;
        byte[] data = new byte[8192];
        while ((count = aInputStream.read(data)) > 0) {
            aOut.write(data, 0, count);
        }

        aOut.closeEntry();
    }

    /**
     * Writes the whole array as one entry with default compression and closes the entry.
     */
    private static void writeBytesEntry(ZipOutputStream aOut, String aEntryName, byte[] bytes) throws IOException {
        aOut.putNextEntry(new ZipEntry(aEntryName));
        aOut.write(bytes);
        aOut.closeEntry();
    }

    public static String generateBackupFileName() {
        // Locale.US keeps the digits and separators independent of the device locale; "S" adds
        // milliseconds so two backups in the same second get different names.
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S", Locale.US).format(new Date());
        return "pantheon-backup-(" + Site.getPrefix() + Settings.getDeviceNumber() + ")-" + timeStamp + ".zip";
    }

    /**
     * An empty or null pw means no key, so encrypted data is not decrypted. restoreWrongKey=true
     * skips the password check entirely. Throws AppException when no database entry was restored,
     * even if pictures were already written.
     */
    public static void restoreBackup(File backup, String pw, boolean restoreWrongKey) throws IOException, AppException {
        boolean restoredBackup = false;
        File outputDir = FileUtil.getPicturesDir();
        byte[] buffer = new byte[1024];
        int count;

        byte[] key = null;
        if (!TextUtils.isEmpty(pw)) {
            try {
                // Same derivation as backupToFile: a 16-byte MD5 digest of the UTF-8 password,
                // used directly as the cipher key.
                key = MessageDigest.getInstance("MD5").digest(pw.getBytes("UTF-8"));
            } catch (NoSuchAlgorithmException e) {
                Log.debugWithThrowable("Backup", "error hashing password for restore", e);
                throw new AppException(R.string.error_backup_restore_backup);
            }
        }

        if (!backup.exists()) {
            throw new AppException("Error no backup file found");
        }

        ZipFile zipFile = new ZipFile(backup);
        try {
        Enumeration<? extends ZipEntry> entries = zipFile.entries();

        if (!restoreWrongKey) {
            // "secret2" exists only in backups made with a non-empty password; it holds the key
            // encrypted with itself.
            ZipEntry backupHash = zipFile.getEntry("secret2");
            if (backupHash != null && !TextUtils.isEmpty(pw)) {
                InputStream input = zipFile.getInputStream(backupHash);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                DigestUtil.decrypt(key, input, os);

                // The check passes only when decrypting "secret2" with the entered key yields
                // exactly that key, so a different password is rejected.
                if (!Arrays.equals(os.toByteArray(), key)) {
                    throw new AppException(R.string.error_backup_wrong_password);
                }
            } else if (backupHash != null && TextUtils.isEmpty(pw) || backupHash == null && !TextUtils.isEmpty(pw)) {
                Log.debug("Backup", "no password entered or backup has no password");
                throw new AppException(R.string.error_backup_wrong_password);
            }
        }

        while (entries.hasMoreElements()) {
            ZipEntry next = entries.nextElement();
            String name = next.getName();

            // Both entry names are accepted; backupToFile writes "database".
            if ("database.zip".equals(name) || "database".equals(name)) {
                Log.info("Backup", "Restore " + name);

                File dbCache = PantheonRAApplication.getContext().getCacheDir();
                // The entry is copied to a temporary file first because decryption and
                // ZipInputStream below both read from a file.
                File dbFile = File.createTempFile("restore_db", ".zip", dbCache);
                OutputStream output = new FileOutputStream(dbFile);
                InputStream input = zipFile.getInputStream(next);
                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                }
                output.close();
                input.close();

                if (key != null) {
                    // Decrypts into a second temporary file, then swaps it in so the rest of the
                    // branch reads plaintext.
                    File decrypted = File.createTempFile("restore_db_decrypted", ".zip", dbCache);
                    DigestUtil.decrypt(key, new FileInputStream(dbFile), new FileOutputStream(decrypted));
                    dbFile.delete();
                    dbFile = decrypted;
                }

                ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(dbFile));
                // Only the first entry of the inner zip is read; shrinkDatabase writes exactly
                // one.
                zipInputStream.getNextEntry();

                File database = File.createTempFile("pantheon", ".db", dbCache);

                OutputStream dbOut = new FileOutputStream(database);

                while ((count = zipInputStream.read(buffer)) > 0) {
                    dbOut.write(buffer, 0, count);
                }
                dbOut.close();

                // The extracted database file is handed to DbSession, then the temporary copy is
                // deleted.
                DbSession.restoreBackup(database);
                database.delete();

                zipInputStream.closeEntry();
                zipInputStream.close();

                dbFile.delete();

                // A second database entry would be restored again over the first; the flag only
                // records that at least one was.
                restoredBackup = true;
            } else if (name.startsWith("Pictures/")) {
                if (next.isDirectory()) {
                    Log.info("Backup", "Skipping creating directory " + name);
                    continue;
                }

                Log.info("Backup", "Restore " + name);

                // 9 is the length of "Pictures/", leaving the file name relative to outputDir.
                String fileName = name.substring(9); //after "Pictures/"
                File picture = new File(outputDir, fileName);
                // entries must not point outside of the pictures directory
                if (outputDir != null && !picture.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator)) {
                    Log.warn("Backup", "Skip " + name);
                    continue;
                }
                OutputStream output = new FileOutputStream(picture);
                InputStream input = zipFile.getInputStream(next);
                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                }
                output.close();
                input.close();
            } else if ("settings.json".equals(name) || "settings.sig".equals(name) || "lcinfo.sup".equals(name)) {
                Log.warn("Backup", "Don't restore " + name);
            } else if (name.startsWith("shared_prefs/")) {
                Log.warn("Backup", "Don't restore preferences");
            } else {
                Log.warn("Backup", "Skip " + name);
            }
        }

        } finally {
            zipFile.close();
        }

        // Checked after the zip is closed, so a missing database entry reports an error after any
        // pictures were already copied.
        if (!restoredBackup) {
            throw new AppException(R.string.error_backup_restore_backup);
        }
    }

    /**
     * STORED entries need size, compressed size and CRC set before putNextEntry, so the file is
     * read twice: once to compute them and once to copy. The entry is left open; the next
     * putNextEntry or close ends it.
     */
    private static void writeStoredFileEntry(ZipOutputStream aOut, String aEntryName, File aFile) throws IOException {
        CRC32 crc32 = new CRC32();
        FileInputStream fis = new FileInputStream(aFile);
        int length = 0, count;

        try {
            byte[] data = new byte[8192];
            while ((count = fis.read(data)) > 0) {
                length += count;
                crc32.update(data, 0, count);
            }
        } finally {
            fis.close();
        }

        ZipEntry zipEntry = new ZipEntry(aEntryName);
        zipEntry.setMethod(ZipEntry.STORED);
        zipEntry.setCompressedSize(length);
        zipEntry.setSize(length);
        zipEntry.setCrc(crc32.getValue());

        aOut.putNextEntry(zipEntry);

        fis = new FileInputStream(aFile);

        try {
            byte[] data = new byte[8192];
            while ((count = fis.read(data)) > 0) {
                aOut.write(data, 0, count);
            }
        } finally {
            fis.close();
        }
    }

    /**
     * Single-pass variant for in-memory data; like writeStoredFileEntry it leaves the entry open.
     */
    private static void writeStoredBytesEntry(ZipOutputStream aOut, String aEntryName, byte[] data) throws IOException {
        CRC32 crc32 = new CRC32();
        crc32.update(data);

        ZipEntry zipEntry = new ZipEntry(aEntryName);
        zipEntry.setMethod(ZipEntry.STORED);
        zipEntry.setCompressedSize(data.length);
        zipEntry.setSize(data.length);
        zipEntry.setCrc(crc32.getValue());

        aOut.putNextEntry(zipEntry);
        aOut.write(data);
    }

    /**
     * Deflates the raw database into backupDb as a single entry named after the site database
     * file; closing the ZipOutputStream also closes fos.
     */
    private void shrinkDatabase(File inputDb, File backupDb) throws IOException {
        Log.debug("Backup", "Shrink database file: " + inputDb.getAbsolutePath());
        FileInputStream fis = new FileInputStream(inputDb);
        try {
            FileOutputStream fos = new FileOutputStream(backupDb);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fos));
            try {
                writeStreamEntry(zipOutputStream, Site.getDatabaseFilename(), fis);
            } finally {
                zipOutputStream.close();
            }
        } finally {
            fis.close();
        }
    }

    public File getBackupFile() {
        return backupFile;
    }

    public String getEncodedKey() {
        return encodedKey;
    }

    public void backupDatabase(String userPassword) throws AppException {
        // The session is closed before the file is read and is not reopened here.
        DbSession.closeSession();

        backupToFile(userPassword, PantheonRAApplication.getContext().getDatabasePath(Site.getDatabaseFilename()).getAbsolutePath());
    }

    /**
     * Builds the backup in the cache directory: shrink database, derive key, optionally encrypt,
     * write the outer zip, then publish encodedKey and backupFile. Each failure stage throws
     * AppException with a distinct argument.
     */
    public void backupToFile(String userPassword, String inputDbPath) throws AppException {
        File encryptedDb = null;
        File compressedDb;
        File zipFile;

        try {
            File cacheDir = PantheonRAApplication.getContext().getCacheDir();

            Log.debug("Backup", "Generate temporary files inside " + cacheDir);
            zipFile = File.createTempFile("backup", ".zip", cacheDir);
            compressedDb = File.createTempFile("backup_db", ".zip", cacheDir);
            encryptedDb = File.createTempFile("backup_db", ".encrypted", cacheDir);
        } catch (IOException e) {
            throw new AppException(R.string.error_cloud_backup_prepare_arg, e, "TEMP");
        }

        File inputDb = new File(inputDbPath);
        try {
            shrinkDatabase(inputDb, compressedDb);
        } catch (IOException e) {
            throw new AppException(R.string.error_cloud_backup_prepare_arg, e, "FCK1");
        }

        // Key cases: null password gives a random key, "" leaves this empty array and disables
        // encryption, anything else gives the MD5 of the password.
        byte[] key = new byte[0];

        if (userPassword == null) {
            // random key, if no user password was entered
            key = DigestUtil.generateRandomKey();
        } else if (!"".equals(userPassword)) {
            try {
                key = MessageDigest.getInstance("MD5").digest(userPassword.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException ignore) {
            } catch (NoSuchAlgorithmException e) {
                Log.debugWithThrowable("Backup", "error hashing password", e);
                throw new AppException(R.string.error_cloud_backup_prepare_arg);
            }
        }

        byte[] backupHash = null;

        // A null password also enters here, so random-key backups are encrypted too.
        if (!"".equals(userPassword)) {
            try {
                Log.debug("Backup", "Encrypt database");
                FileInputStream aInputStream = new FileInputStream(compressedDb);
                try {
                    FileOutputStream aOutputStream = new FileOutputStream(encryptedDb);
                    try {
                        DigestUtil.encrypt(key, aInputStream, aOutputStream);
                    } finally {
                        aOutputStream.close();
                    }
                } finally {
                    aInputStream.close();
                    // The unencrypted inner zip is deleted in finally, whether or not encryption
                    // succeeded.
                    compressedDb.delete();
                }

                byte[] secret = DigestUtil.getMasterKey();
                // The key is wrapped with the master key; the result becomes the "secret" entry
                // and encodedKey, so a random-key backup can only be opened by unwrapping it.
                backupHash = DigestUtil.wrapKey(secret, key);
                // From here compressedDb refers to the encrypted file, so the zip step below picks
                // it up.
                compressedDb = encryptedDb;
            } catch (IOException e) {
                throw new AppException(R.string.error_cloud_backup_prepare_arg, e, "FCK2");
            }
        }

        try {
            Log.debug("Backup", "Make backup zip");
            FileOutputStream fos = new FileOutputStream(zipFile);
            ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fos));
            try {
                Log.debug("Backup", "Store main files");

                // The payload is already deflated and possibly encrypted, so it is stored without
                // further compression.
                writeStoredFileEntry(zipOutputStream, "database", compressedDb);

                if (backupHash != null) {
                    writeStoredBytesEntry(zipOutputStream, "secret", backupHash);
                    // Settings are encrypted with the same key whenever the database is; otherwise
                    // written in plain form below.
                    writeStoredBytesEntry(zipOutputStream, "settings.json", DigestUtil.encryptBytes(key, Settings.readCurrentSettings()));

                    if (!TextUtils.isEmpty(userPassword)) {
                        // Only password backups get "secret2", which restoreBackup uses to verify
                        // the entered password.
                        writeStoredBytesEntry(zipOutputStream, "secret2", DigestUtil.encryptBytes(key, key));
                    }
                } else {
                    writeStoredBytesEntry(zipOutputStream, "settings.json", Settings.readCurrentSettings());
                }

                // The signature always uses default compression and is never encrypted.
                writeBytesEntry(zipOutputStream, "settings.sig", Settings.readCurrentSignature());

                if (FileUtil.privateFileExists("lcinfo.sup")) {
                    writeStoredBytesEntry(zipOutputStream, "lcinfo.sup", FileUtil.readPrivateFile("lcinfo.sup"));
                }

                File outputDir = FileUtil.getPicturesDir();
                if (outputDir != null) {
                    File[] pictures = outputDir.listFiles();
                    if (pictures != null && pictures.length > 0) {
                        // A directory entry is opened without closeEntry; the next putNextEntry
                        // closes it. restoreBackup skips directory entries.
                        zipOutputStream.putNextEntry(new ZipEntry("Pictures/"));
                        for (File file : pictures) {
                            Log.debug("Backup", "Store picture " + file);
                            // Each picture is read fully into memory before being stored.
                            byte[] data = FileUtil.readFile(file);
                            writeStoredBytesEntry(zipOutputStream, "Pictures/" + file.getName(), data);
                        }
                    }
                }

                File prefDir = FileUtil.getSharedPreferencesDir();
                if (prefDir.exists() && prefDir.isDirectory()) {
                    File[] preferences = prefDir.listFiles();
                    if (preferences != null && preferences.length > 0) {
                        // Preferences are stored, but restoreBackup never writes them back.
                        zipOutputStream.putNextEntry(new ZipEntry("shared_prefs/"));
                        for (File pref : preferences) {
                            Log.debug("Backup", "Store preferences " + pref);
                            byte[] data = FileUtil.readFile(pref);
                            writeStoredBytesEntry(zipOutputStream, "shared_prefs/" + pref.getName(), data);
                        }
                    }
                }
            } finally {
                // Closing writes the zip central directory; without it the archive would be
                // unreadable.
                zipOutputStream.close();
            }
        } catch (IOException e) {
            throw new AppException(R.string.error_cloud_backup_prepare_arg, e, "FCK3");
        }

        if (backupHash != null) {
            // NO_WRAP keeps the encoded key on one line without line breaks.
            encodedKey = Base64.encodeToString(backupHash, Base64.NO_WRAP);
        } else {
            encodedKey = "";
        }

        // Assigned only after all steps succeed, so a failed backup leaves the previous value in
        // place.
        backupFile = zipFile;
    }
}
