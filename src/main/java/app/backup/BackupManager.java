/*
 * Writes and restores backup zip archives. createBackup zips the database, can encrypt it with
 * AES, and RSA-wraps the key. It then packs the database with settings, the signature, licence
 * info, pictures and shared preferences into a cache-dir zip, and records it in the fields read
 * through the getters. The static restoreBackup checks the password against the "secret2" entry,
 * then pulls out and optionally decrypts the "database" entry. It unzips that entry's single inner
 * entry for DbSession and copies pictures back. Settings, licence and preference entries are never
 * restored.
 */
package app.backup;

import db.DbSession;

import eu.ralsaren.pantheonra.util.FileUtil;

import android.text.TextUtils;
import android.util.Base64;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

import error.AppException;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;

import eu.ralsaren.pantheonra.util.crypto.CryptoUtils;
import eu.ralsaren.pantheonra.R;

public class BackupManager
{
    /**
     * Set only after the archive is fully written and closed, so it stays null until a
     * createBackup call succeeds.
     */
    private File backupFile;
    /**
     * Holds the Base64 (no line wrap) of the RSA-wrapped AES key, or an empty string for an
     * unencrypted backup; it is not derived from the password alone.
     */
    private String passwordHash;

    /**
     * Writes a deflated entry by copying the stream in 8 KB chunks; the caller still owns and
     * closes the input stream.
     */
    private static void writeStreamEntry(ZipOutputStream zipOut, String name, InputStream in) throws IOException
    {
        zipOut.putNextEntry(new ZipEntry(name));
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) > 0)
            zipOut.write(buf, 0, len);
        zipOut.closeEntry();
    }

    private static void writeBytesEntry(ZipOutputStream zipOut, String name, byte[] data) throws IOException
    {
        zipOut.putNextEntry(new ZipEntry(name));
        zipOut.write(data);
        zipOut.closeEntry();
    }

    /**
     * Pattern letter "S" gives unpadded milliseconds, and Locale.US keeps the digits ASCII
     * whatever the device locale.
     */
    public static String createBackupFileName()
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S", Locale.US);
        String dateString = simpleDateFormat.format(new Date());
        return "pantheon-backup-(" + Site.getPrefix() + Settings.getDeviceNumber() + ")-" + dateString + ".zip";
    }

    /**
     * With reset true the password check is skipped, but a non-empty password is still hashed and
     * used to decrypt the database entry.
     */
    public static void restoreBackup(File backupFile, String password, boolean reset) throws IOException, AppException {
        File picturesDir = FileUtil.getPicturesDir();

        byte[] buf = new byte[1024];
        boolean success = false;
        ZipEntry entry;

        // Stays null for an empty or null password, which later means the database entry is read
        // as a plain zip.
        byte[] passwordBytes = null;

        if (!TextUtils.isEmpty(password)) {
            try {
                // MD5 of the UTF-8 bytes gives a 16-byte key, derived the same way as in
                // createBackup so the two keys match.
                MessageDigest digest = MessageDigest.getInstance("MD5");
                passwordBytes = digest.digest(password.getBytes("UTF-8"));
            } catch (NoSuchAlgorithmException nsae) {
                Log.warnWithThrowable("Backup", "error hashing password for restore", nsae);
                throw new AppException(R.string.error_backup_password_hash);
            }
        }

        if (!backupFile.exists()) {
            throw new AppException("Error no backup file found");
        }

        ZipFile zipFile = new ZipFile(backupFile);
        try {
        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

        if (!reset) {
            // Throw exception when trying to restore w/o password
            ZipEntry secretEntry = zipFile.getEntry("secret2");
            // "secret2" holds the key encrypted with itself, so decrypting it with the candidate
            // key and getting that key back proves the password matches.
            if (secretEntry != null && !TextUtils.isEmpty(password)) {
                InputStream zin = zipFile.getInputStream(secretEntry);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                CryptoUtils.decryptAes(passwordBytes, zin, bout);
                if (!Arrays.equals(bout.toByteArray(), passwordBytes)) {
                    throw new AppException(R.string.error_backup_password_mismatch);
                }
            } else if ((secretEntry != null && TextUtils.isEmpty(password)) || (secretEntry == null && !TextUtils.isEmpty(password))) {
                Log.debug("Backup", "no password entered or backup has no password");
                throw new AppException(R.string.error_backup_password_mismatch);
            }
        }

        while (zipEntries.hasMoreElements()) {
            entry = zipEntries.nextElement();
            String nm = entry.getName();
            // Both names are accepted; createBackup writes the entry as "database".
            if ("database.zip".equals(nm) || "database".equals(nm)) {
                // Marks that a database entry was found; without one the method throws after the
                // loop.
                success = true;
                Log.info("Backup", "Restore " + nm);

                File tmpDir = PantheonRAApplication.getContext().getCacheDir();

                File databaseZipped = File.createTempFile("restore_db", ".zip", tmpDir);
                FileOutputStream out = new FileOutputStream(databaseZipped);

                InputStream zin = zipFile.getInputStream(entry);
                int len;
                while ((len = zin.read(buf)) > 0)
                    out.write(buf, 0, len);
                out.close();
                zin.close();

                File database = databaseZipped;

                // Decrypt if backup contains password
                if (passwordBytes != null) {
                    // The decrypted copy goes to a second temp file and the encrypted copy is
                    // deleted straight away.
                    File databaseDecrypted = File.createTempFile("restore_db_decrypted", ".zip", tmpDir);
                    CryptoUtils.decryptAes(passwordBytes,
                            new FileInputStream(databaseZipped), new FileOutputStream(databaseDecrypted));
                    databaseZipped.delete();
                    database = databaseDecrypted;
                }

                // Extract zip file into temp directory
                ZipInputStream zipIn = new ZipInputStream(new FileInputStream(database));
                // Only the first inner entry is read, matching zipDatabaseFile, which writes
                // exactly one.
                zipIn.getNextEntry();

                File unzipped = File.createTempFile("pantheon", ".db", tmpDir);

                FileOutputStream bOut = new FileOutputStream(unzipped);
                int n;
                while ((n = zipIn.read(buf)) > 0) {
                    bOut.write(buf, 0, n);
                }
                bOut.close();

                // DbSession restores from the temp file, and the file is deleted right after it
                // returns.
                DbSession.restoreBackup(unzipped);
                unzipped.delete();
                zipIn.closeEntry();
                zipIn.close();

                // delete the temporary zip database file
                database.delete();
            }
            // restore pictures
            else if (nm.startsWith("Pictures/")) {

                if (entry.isDirectory()) {
                    Log.info("Backup", "Skipping creating directory " + nm);
                    continue;
                }

                Log.info("Backup", "Restore " + nm);
                // For example "Pictures/a.jpg" becomes "a.jpg" under the pictures directory.
                String fileName = nm.substring("Pictures/".length());

                File fileWrite = new File(picturesDir, fileName);
                // Names such as "../x" resolve outside the pictures directory after
                // canonicalisation, so they are logged and skipped instead of written.
                if (!isInsideDir(picturesDir, fileWrite)) {
                    Log.warn("Backup", "Skip " + nm);
                    continue;
                }

                FileOutputStream out = new FileOutputStream(fileWrite);
                InputStream zin = zipFile.getInputStream(entry);
                int len;
                while ((len = zin.read(buf)) > 0)
                    out.write(buf, 0, len);
                out.close();
                zin.close();
            }

            else if ("settings.json".equals(nm) || "settings.sig".equals(nm) || "lcinfo.sup".equals(nm))
            {
                Log.warn("Backup", "Don't restore " + nm);
                // skip
            }
            else if (nm.startsWith("shared_prefs/"))
            {
                Log.warn("Backup", "Don't restore preferences");
                // skip
            }
            else {
                Log.warn("Backup", "Skip " + nm);
                // skip
            }
        }

        } finally {
            // The archive is closed even when a password mismatch or an I/O error is thrown from
            // the block above.
            zipFile.close();
        }

        // Reached when no database entry existed; it reuses the password-hash error message.
        if (!success) {
            throw new AppException(R.string.error_backup_password_hash);
        }
    }

    /**
     * Compares canonical paths with a trailing separator added, so with dir "/a/pics",
     * "/a/pics2/x" gives false while "/a/pics/x" gives true. A null dir falls back to the working
     * directory.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException
    {
        String dirPath = (dir != null ? dir : new File("")).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * STORED entries need size, compressed size and CRC set before putNextEntry, so the file is
     * read twice: once to measure and checksum it, then again to copy it.
     */
    private static void writeFileEntry(ZipOutputStream zipOut, String name, File file) throws IOException
    {
        // We must set size_with_header and compressed_size in the ZipEntry if we are storing
        CRC32 crc = new CRC32();
        int size_with_header = 0;
        FileInputStream fis = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = fis.read(buf)) > 0) {
                size_with_header += len;
                crc.update(buf, 0, len);
            }
        } finally {
            fis.close();
        }
        ZipEntry ze = new ZipEntry(name);
        ze.setMethod(ZipEntry.STORED);
        ze.setCompressedSize(size_with_header);
        ze.setSize(size_with_header);
        ze.setCrc(crc.getValue());
        // The entry is not closed here; the next putNextEntry or the stream's close finishes it.
        zipOut.putNextEntry(ze);
        fis = new FileInputStream(file);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = fis.read(buf)) > 0)
                zipOut.write(buf, 0, len);
        } finally {
            fis.close();
        }
    }

    /**
     * Same stored-entry setup as writeFileEntry, done in one pass because the data is already in
     * memory.
     */
    private static void writeStoredBytesEntry(ZipOutputStream zipOut, String name, byte[] data) throws IOException
    {
        CRC32 crc = new CRC32();
        crc.update(data);
        ZipEntry ze = new ZipEntry(name);
        ze.setMethod(ZipEntry.STORED);
        ze.setCompressedSize(data.length);
        ze.setSize(data.length);
        ze.setCrc(crc.getValue());
        zipOut.putNextEntry(ze);
        zipOut.write(data);
    }

    /**
     * Wraps the raw database in a one-entry deflated zip named after the site's database file.
     * Both streams are closed in finally blocks, zip first.
     */
    private void zipDatabaseFile(File dbFile, File outputZipFile) throws IOException
    {
        Log.debug("Backup", "Shrink database file: " + dbFile.getAbsolutePath());
        FileInputStream fin = new FileInputStream(dbFile);
        try
        {
            FileOutputStream fout = new FileOutputStream(outputZipFile);
            ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fout));
            try
            {
                writeStreamEntry(zipOut, Site.getDatabaseFilename(), fin);
            }
            finally
            {
                zipOut.close();
            }
        }
        finally
        {
            fin.close();
        }
    }

    public File getBackupFile()
    {
        return backupFile;
    }

    public String getPasswordHash()
    {
        return passwordHash;
    }

    /**
     * Closes the DB session before its file is read, then backs up the file at the app's database
     * path.
     */
    public void backupDatabase(String userPassword) throws AppException
    {
        DbSession.closeSession();
        createBackup(userPassword, PantheonRAApplication.getContext().getDatabasePath(Site.getDatabaseFilename()).getAbsolutePath());
    }



    /**
     * A null userPassword means a random AES key, encrypted data and a "secret" entry. An empty
     * string means no encryption and no key. Any other value means an MD5-derived key plus a
     * "secret2" check entry.
     */
    public void createBackup(String userPassword, String filePath) throws AppException
    {
        File tempFile, zippedDatabase, encryptedDatabase;
        try
        {
            File cacheDir = PantheonRAApplication.getContext().getCacheDir();

            Log.debug("Backup", "Generate temporary files inside " + cacheDir);
            tempFile = File.createTempFile("backup", ".zip", cacheDir);
            zippedDatabase = File.createTempFile("backup_db", ".zip", cacheDir);
            encryptedDatabase = File.createTempFile("backup_db", ".encrypted", cacheDir);
        }
        catch (IOException ioex)
        {

            // Each stage reports the same message resource with a different argument, so the
            // failing stage can be told apart.
            throw new AppException(R.string.error_backup_file_arg, ioex, new Object[]{"TEMP"});
        }


        File databaseFile = new File(filePath);
        // First zip the database
        try
        {
            zipDatabaseFile(databaseFile, zippedDatabase);
        }
        catch (IOException ioex)
        {

            throw new AppException(R.string.error_backup_file_arg, ioex, new Object[]{"FCK1"});
        }

        // Next create the key value to encrypt the database
        byte[] password = new byte[0];
        if (userPassword == null)
        {
            // Generate a random key value
            password = CryptoUtils.generateAesKey();
        }
        else if (!"".equals(userPassword))
        {
            try
            {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                password = digest.digest(userPassword.getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException uee)
            {
                // Impossible, utf-8 is built in.
            }
            catch (NoSuchAlgorithmException nsae)
            {
                Log.warnWithThrowable("Backup", "error hashing password",nsae);
                throw new AppException(R.string.error_backup_file_arg);
            }
        }
        byte[] encryptionKey = null;
        // Runs for both a null and a non-empty password.
        if (!"".equals(userPassword))
        {
            try
            {
                Log.debug("Backup", "Encrypt database");
                FileInputStream fin = new FileInputStream(zippedDatabase);
                try
                {
                    FileOutputStream fout = new FileOutputStream(encryptedDatabase);
                    try
                    {
                        CryptoUtils.encryptAes(password, fin, fout);

                    }
                    finally
                    {
                        fout.close();
                    }
                }
                finally
                {
                    fin.close();
                    // The plain zip is deleted in the finally block, even when encryption fails.
                    zippedDatabase.delete();
                }
                // From here on, "database" is written from the encrypted file.
                zippedDatabase = encryptedDatabase;

                // Wrap the key for storing it in the backup
                encryptionKey = CryptoUtils.encryptRsa(CryptoUtils.getPublicApiKey(), password);
            }
            catch (IOException ioex)
            {

                throw new AppException(R.string.error_backup_file_arg, ioex, new Object[]{"FCK2"});
            }
        }


        // Make the zip file
        try
        {
            Log.debug("Backup", "Make backup zip");
            FileOutputStream fout = new FileOutputStream(tempFile);
            ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fout));
            try
            {
                Log.debug("Backup", "Store main files");
                // Stored uncompressed, because the data is already a zip or ciphertext.
                writeFileEntry(zipOut, "database", zippedDatabase);

                if (encryptionKey != null)
                {
                    // save encryption key as secret plus encrypted settings.json
                    writeStoredBytesEntry(zipOut, "secret", encryptionKey);
                    // Settings are encrypted with the same key as the database.
                    writeStoredBytesEntry(zipOut, "settings.json", CryptoUtils.encryptAes(password, Settings.readCurrentSettings()));

                    // Only user-chosen passwords get "secret2", which restoreBackup uses to check
                    // the password.
                    if (!TextUtils.isEmpty(userPassword)) {
                        writeStoredBytesEntry(zipOut, "secret2", CryptoUtils.encryptAes(password, password));
                    }
                }
                else
                {
                    // save settings without encryption.
                    writeStoredBytesEntry(zipOut, "settings.json", Settings.readCurrentSettings());
                }
                // The signature is always written as a plain deflated entry.
                writeBytesEntry(zipOut, "settings.sig", Settings.readCurrentSignature());

                if (FileUtil.privateFileExists("lcinfo.sup")) {
                    // save license info
                    writeStoredBytesEntry(zipOut, "lcinfo.sup", FileUtil.readPrivateFile("lcinfo.sup"));
                }


                // save pictures
                File picturesDir = FileUtil.getPicturesDir();
                if (picturesDir != null)
                {
                    File[] picturesFiles = picturesDir.listFiles();
                    if (picturesFiles != null && picturesFiles.length > 0)
                    {
                        // The directory entry is written explicitly; restoreBackup skips directory
                        // entries.
                        zipOut.putNextEntry(new ZipEntry("Pictures/"));
                        for (File picture : picturesFiles)
                        {
                            Log.debug("Backup", "Store picture " + picture);
                            byte[] data = FileUtil.readFile(picture);
                            // Entries use only the file name, so the layout is flat under
                            // "Pictures/".
                            writeStoredBytesEntry(zipOut, "Pictures/" + picture.getName(), data);
                        }
                    }
                }

                // save preferences
                File preferencesDir = FileUtil.getSharedPreferencesDir();
                if ( preferencesDir.exists() && preferencesDir.isDirectory() )
                {
                    File[] preferences = preferencesDir.listFiles();
                    if (preferences != null && preferences.length > 0)
                    {
                        zipOut.putNextEntry(new ZipEntry("shared_prefs/"));
                        for (File pref : preferences)
                        {
                            Log.debug("Backup", "Store preferences " + pref);
                            byte[] data = FileUtil.readFile(pref);
                            writeStoredBytesEntry(zipOut, "shared_prefs/" + pref.getName(), data);
                        }
                    }
                }
            }
            finally
            {
                // Closing also finishes the last stored entry; if an exception is thrown before
                // this, the backup file and passwordHash stay unchanged.
                zipOut.close();
            }

            // Don't save the password in plain
            if (encryptionKey != null)
                passwordHash = Base64.encodeToString(encryptionKey, Base64.NO_WRAP);
            else
                passwordHash = "";

            // Published only after the archive closed without error.
            this.backupFile = tempFile;
        }
        catch (IOException ioex)
        {

            throw new AppException(R.string.error_backup_file_arg, ioex, new Object[]{"FCK3"});
        }
    }

}
