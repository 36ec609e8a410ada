/*
 * Packs the app's database, settings, signature, optional lcinfo.sup, pictures and shared
 * preferences into one zip in the cache directory, and restores the database and pictures from
 * such a zip. The database is first deflated into an inner one-entry zip and then, if encryption
 * is chosen, AES-encrypted. The AES key is either random (null password) or the MD5 digest of the
 * password, and it is itself RSA-encrypted with the public API key. prepareDatabaseBackup fills
 * the secret and backupZip fields that the getters read afterwards, so it must run first. restore
 * is static, works only from the zip file, and checks the password against the secret2 entry
 * before extracting.
 */
package eu.ralsaren.pantheonra.backup;

import android.text.TextUtils;
import android.util.Base64;

import eu.ralsaren.pantheonra.PantheonError;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.Settings;
import eu.ralsaren.pantheonra.Site;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.FileUtil;
import eu.ralsaren.pantheonra.util.crypto.CryptoUtils;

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
import java.security.PublicKey;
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

/**
 * One instance holds the result of its last successful prepareDatabaseBackup call.
 */
public class Backup {
    private static final String LOG = "Backup";

    /**
     * Entry-name prefixes ending in a slash; they name the directory entries and are also matched
     * as prefixes during restore.
     */
    private static final String PREFS_DIR_SLASH = "shared_prefs/";
    private static final String PIC_DIR_SLASH = "Pictures/";

    /**
     * Entry holding the AES key encrypted with itself. It is written only for non-empty passwords,
     * and restore decrypts it to check the password.
     */
    private static final String FILE_NAME_SECRET_2 = "secret2";

    /**
     * Base64 of the RSA-encrypted AES key, or "" when the database is not encrypted; null until a
     * prepare call completes.
     */
    private String secret;
    private File backupZip;


    /**
     * Closes the shared database session before its file is read, then delegates with the app's
     * own database path.
     */
    public void prepareDatabaseBackup(String password) throws PantheonError {
        DbSession.close();

        File dbFile = PantheonRAApplication.getContext().getDatabasePath(Site.getDatabaseFilename());

        prepareDatabaseBackup(password, dbFile.getAbsolutePath());
    }

    /**
     * Generates a Backup with all data
     *
     * @param password           password as a string
     * @param pantheondbfilePath path of the database file
     * @throws PantheonError
     */
    public void prepareDatabaseBackup(String password, String pantheondbfilePath) throws PantheonError {
        // generate temporary files inside the application cache directory
        File tmpBackupDirectory;
        File tmpZipFile;
        File tmpDbFile;
        File tmpZipFileEnc;
        try {
            // Three temp files: the outer backup zip, the inner database zip and its encrypted
            // form; the string tags passed to PantheonError distinguish which step failed.
            tmpBackupDirectory = PantheonRAApplication.getContext().getCacheDir();
            Log.debug(LOG, "Generate temporary files inside " + tmpBackupDirectory);
            tmpZipFile = File.createTempFile("backup", ".zip", tmpBackupDirectory);
            tmpDbFile = File.createTempFile("backup_db", ".zip", tmpBackupDirectory);
            tmpZipFileEnc = File.createTempFile("backup_db", ".encrypted", tmpBackupDirectory);
        } catch (IOException e) {
            throw new PantheonError(R.string.error_cloud_backup_prepare_arg, e, "TEMP");
        }

        // prepare the database for backups
        File dbFile = new File(pantheondbfilePath);

        try {
            // The inner zip is a deflated copy of the database file, see zipDatabase.
            zipDatabase(dbFile, tmpDbFile);
        } catch (IOException e) {
            throw new PantheonError(R.string.error_cloud_backup_prepare_arg, e, "FCK1");
        }

        // generate the AES key
        byte[] aesKey = new byte[0];
        byte[] encAesKey = null;

        if (password == null) {
            aesKey = CryptoUtils.generateAesKey();
        } else {
            if (!"".equals(password)) {
                try {
                    MessageDigest md = MessageDigest.getInstance("MD5");

                    aesKey = md.digest(password.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // ignored
                } catch (NoSuchAlgorithmException e) {
                    Log.debugWithThrowable(LOG, "error hashing password", e);
                    throw new PantheonError(R.string.error_cloud_backup_prepare_arg);
                }
            }
        }

        // encrypt the backup with AES
        if (!"".equals(password)) {
            try {
                Log.debug(LOG, "Encrypt database");
                FileInputStream fis = new FileInputStream(tmpDbFile);
                try {
                    FileOutputStream fos = new FileOutputStream(tmpZipFileEnc);
                    try {
                        CryptoUtils.encryptAes(aesKey, fis, fos);
                    } finally {
                        fos.close();
                    }
                } finally {
                    fis.close();
                    // The plain inner zip is deleted in the finally block, whether or not
                    // encryption succeeded.
                    tmpDbFile.delete();
                }
            } catch (IOException e) {
                throw new PantheonError(R.string.error_cloud_backup_prepare_arg, e, "FCK2");
            }

            // encrypt the AES key with RSA
            PublicKey publicKey = CryptoUtils.getPublicApiKey();
            // From here on, a non-null encAesKey marks the backup as encrypted.
            encAesKey = CryptoUtils.encryptRsa(publicKey, aesKey);
        } else {
            // Without encryption the plain inner zip takes the encrypted file's place, so the same
            // "database" entry and the delete after storing apply to it.
            tmpZipFileEnc.delete();
            tmpZipFileEnc = tmpDbFile;
        }

        try {
            Log.debug(LOG, "Make backup zip");
            FileOutputStream fos = new FileOutputStream(tmpZipFile);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
            try {
                Log.debug(LOG, "Store main files");
                // The inner file is already a deflated zip, so it is stored without further
                // compression.
                storeFileToZip(zos, "database", tmpZipFileEnc);
                tmpZipFileEnc.delete();
                if (null != encAesKey) {
                    // Raw RSA ciphertext; the same bytes are Base64-encoded into secret once the
                    // zip is complete.
                    storeToZip(zos, "secret", encAesKey);
                    storeToZip(zos, "settings.json", CryptoUtils
                            .encryptAes(aesKey, Settings.readCurrentSettings()));
                    // Only a password-derived key gets a secret2 entry; a random key (null
                    // password) does not.
                    if (!TextUtils.isEmpty(password)) {
                        storeToZip(zos, FILE_NAME_SECRET_2, CryptoUtils
                                .encryptAes(aesKey, aesKey));
                    }
                } else {
                    // Unencrypted backups keep the settings in plain form.
                    storeToZip(zos, "settings.json", Settings.readCurrentSettings());
                }

                // add the settings signature and, if present, lcinfo.sup
                deflateToZip(zos, "settings.sig", Settings.readCurrentSignature());
                if (FileUtil.privateFileExists("lcinfo.sup")) {
                    storeToZip(zos, "lcinfo.sup", FileUtil.readPrivateFile("lcinfo.sup"));
                }

                // backup pictures
                File picturesDir = FileUtil.getPicturesDir();

                if (picturesDir != null) {
                    File[] picturesList = picturesDir.listFiles();
                    if (picturesList != null && picturesList.length > 0) {
                        // The directory entry is added only when there is at least one file. The
                        // following putNextEntry call closes it.
                        zos.putNextEntry(new ZipEntry(PIC_DIR_SLASH));
                        for (File pic : picturesList) {
                            Log.debug(LOG, "Store picture " + pic);
                            // Each file is read whole into memory before being stored.
                            byte[] pictureContents = FileUtil.readFile(pic);
                            storeToZip(zos, PIC_DIR_SLASH + pic.getName(), pictureContents);
                        }
                    }
                }

                // backup preferences
                File preferencesDir = FileUtil.getSharedPreferencesDir();

                // Preferences are backed up here, but restore never writes them back.
                if (preferencesDir.exists() && preferencesDir.isDirectory()) {
                    File[] prefsList = preferencesDir.listFiles();
                    if (prefsList != null && prefsList.length > 0) {
                        zos.putNextEntry(new ZipEntry(PREFS_DIR_SLASH));
                        for (File pref : prefsList) {
                            Log.debug(LOG, "Store preferences " + pref);
                            byte[] prefContents = FileUtil.readFile(pref);
                            storeToZip(zos, PREFS_DIR_SLASH + pref.getName(), prefContents);
                        }
                    }
                }
            } finally {
                // Closing finishes the last open entry, writes the zip's central directory and
                // closes the file stream.
                zos.close();
            }

            // The fields are set only after the zip is complete; on an exception they keep their
            // previous values.
            if (null != encAesKey) {
                secret = Base64.encodeToString(encAesKey, Base64.NO_WRAP);
            } else {
                secret = "";
            }
            backupZip = tmpZipFile;
        } catch (IOException e) {
            throw new PantheonError(R.string.error_cloud_backup_prepare_arg, e, "FCK3");
        }
    }

    /**
     * return the secret key
     *
     * @return secret string
     */
    public String getSecret() {
        return secret;
    }

    /**
     * get zip structure as file
     */
    public File getBackupZip() {
        return backupZip;
    }

    /**
     * return Backup File Length
     */
    public long getBackupLength() {
        // Precondition: prepareDatabaseBackup must have succeeded, since backupZip is null before
        // that.
        return backupZip.length();
    }

    /**
     * Generates the ZIP Deflate Structure
     *
     * @param zos      structure
     * @param filename to relate
     * @param data     to save
     * @throws IOException
     */
    private static void deflateToZip(ZipOutputStream zos, String filename, byte[] data) throws IOException {
        // The default method is DEFLATED, so the stream computes size and CRC itself.
        ZipEntry ze = new ZipEntry(filename);
        zos.putNextEntry(ze);
        zos.write(data);
        zos.closeEntry();
    }

    /**
     * Add to ZIP Structure inputStream using Deflate Structure
     *
     * @param zos        structure
     * @param filename   filename
     * @param dataStream stream
     * @throws IOException
     */
    private static void deflateStreamToZip(ZipOutputStream zos, String filename, InputStream dataStream) throws IOException {
        ZipEntry ze = new ZipEntry(filename);
        zos.putNextEntry(ze);
        byte[] buffer = new byte[8192];
        int bytesRead;
        // Copies until read returns 0 or -1.
        while ((bytesRead = dataStream.read(buffer)) > 0) {
            zos.write(buffer, 0, bytesRead);
        }
        zos.closeEntry();
    }

    /**
     * store data into ZIP as data structure
     *
     * @param zos      structure
     * @param filename filename
     * @param data     data
     * @throws IOException
     */
    private static void storeToZip(ZipOutputStream zos, String filename, byte[] data) throws IOException {
        // ZipOutputStream needs the size, compressed size and CRC of a STORED entry before
        // putNextEntry, and throws ZipException otherwise. There is no closeEntry here: the next
        // putNextEntry or close finishes the entry.
        CRC32 crc = new CRC32();
        crc.update(data);

        ZipEntry ze = new ZipEntry(filename);
        ze.setMethod(ZipEntry.STORED);
        ze.setCompressedSize(data.length);
        ze.setSize(data.length);
        ze.setCrc(crc.getValue());

        zos.putNextEntry(ze);
        zos.write(data);
    }

    /**
     * Two passes over the file: the first computes the CRC and length the STORED header needs, the
     * second streams the bytes. The file must not change in between, or the stream rejects the
     * entry when it is finished. fileLength is an int, so it holds only lengths below 2^31 bytes.
     */
    private static void storeFileToZip(ZipOutputStream zos, String filename, File file) throws IOException {
        CRC32 crc = new CRC32();
        int fileLength = 0;
        FileInputStream fis = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) > 0) {
                fileLength += bytesRead;
                crc.update(buffer, 0, bytesRead);
            }
        } finally {
            fis.close();
        }

        ZipEntry ze = new ZipEntry(filename);
        ze.setMethod(ZipEntry.STORED);
        ze.setCompressedSize(fileLength);
        ze.setSize(fileLength);
        ze.setCrc(crc.getValue());

        zos.putNextEntry(ze);
        fis = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, bytesRead);
            }
        } finally {
            fis.close();
        }
    }

    /**
     * Generate filename using pattern with site prefix and current date and dev number
     *
     * @return ZIP filename
     */
    public static String generateZipFilename() {
        Locale locale = Locale.US;
        // "S" is milliseconds without padding; Locale.US keeps the digits ASCII.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-S", locale);
        String date = df.format(new Date());

        // For example, prefix "ab" and device number 7 give "pantheon-backup-(ab7)-" followed by
        // the timestamp and ".zip".
        return "pantheon-backup-" + "(" + Site.getPrefix() + Settings.getDeviceNumber()
                + ")-" + date + ".zip";
    }

    /**
     * Writes the database file as the single deflated entry of a new zip, named after the database
     * filename; restore reads only the first entry.
     */
    private void zipDatabase(File dbFile, File tmpZipFile) throws IOException {
        Log.debug(LOG, "Shrink database file: " + dbFile.getAbsolutePath());
        FileInputStream fis = new FileInputStream(dbFile);
        try {
            FileOutputStream fos = new FileOutputStream(tmpZipFile);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
            try {
                deflateStreamToZip(zos, Site.getDatabaseFilename(), fis);
            } finally {
                zos.close();
            }
        } finally {
            fis.close();
        }
    }


    /**
     * Restore a backup: the database and the pictures
     *
     * @param backupFile     zip File
     * @param password       User password
     * @param ignorePassword skip the password check
     * @throws IOException
     * @throws PantheonError
     */
    public static void restore(File backupFile, String password, boolean ignorePassword) throws IOException,
            PantheonError {
        // May be null; pictures are written relative to it.
        File picturesDir = FileUtil.getPicturesDir();
        // One buffer is reused for every copy in this method.
        byte[] buffer = new byte[1024];

        boolean backupRestored = false;

        // aesKey is non-null only for a non-empty password. In that case the database entry is
        // decrypted; otherwise it is read as a plain inner zip.
        byte[] aesKey = null;
        if (!TextUtils.isEmpty(password)) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");

                aesKey = md.digest(password.getBytes("UTF-8"));
            } catch (NoSuchAlgorithmException e) {
                Log.debugWithThrowable(LOG, "error hashing password for restore", e);
                throw new PantheonError(R.string.error_backup_restore_backup);
            }
        }

        if (backupFile.exists()) {
            // The try block ensures the zip file is closed even when a password check or
            // extraction throws.
            ZipFile zipFile = new ZipFile(backupFile);
            try {

            Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();

            //verify passwords are equal
            if (!ignorePassword) {
                // Check outcomes: secret2 present with a password means decrypt and compare;
                // secret2 present without a password, or absent with one, means wrong password;
                // absent with no password means continue.
                ZipEntry aesKey2Entry = zipFile.getEntry(FILE_NAME_SECRET_2);
                if (null != aesKey2Entry && !TextUtils.isEmpty(password)) {
                    InputStream fis = zipFile.getInputStream(aesKey2Entry);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Decrypts secret2 with the password-derived key. The right password yields
                    // the key itself, so the byte-for-byte comparison succeeds.
                    CryptoUtils.decryptAes(aesKey, fis, bos);
                    byte[] decryptedAESKey = bos.toByteArray();
                    if (!Arrays.equals(decryptedAESKey, aesKey)) {
                        throw new PantheonError(R.string.error_backup_wrong_password);
                    }
                    //if no password was introduced but backup has password
                    // or user has a password, but backup has no password raise a wrong password exception.
                } else if ((null != aesKey2Entry && TextUtils.isEmpty(password))
                        || (null == aesKey2Entry && !TextUtils.isEmpty(password))) {
                    Log.debug(LOG, "no password entered or backup has no password");
                    throw new PantheonError(R.string.error_backup_wrong_password);
                }
            }

            while (zipFileEntries.hasMoreElements()) {
                // grab a zip file entry
                ZipEntry ze = zipFileEntries.nextElement();

                String fileName = ze.getName();

                // Either name is accepted; prepareDatabaseBackup writes "database".
                if ("database.zip".equals(fileName) || "database".equals(fileName)) {
                    Log.info(LOG, "Restore " + fileName);

                    // Restore Database
                    FileOutputStream fos;
                    int bytesRead;

                    File tmpDir = PantheonRAApplication.getContext().getCacheDir();

                    // get the zipped database (probably encrypted) into a temporary file
                    File dbFileZipped = File.createTempFile("restore_db", ".zip", tmpDir);
                    fos = new FileOutputStream(dbFileZipped);
                    InputStream dbInputStream = zipFile.getInputStream(ze);
                    while ((bytesRead = dbInputStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, bytesRead);
                    }
                    fos.close();
                    dbInputStream.close();

                    // decrypt it if wished
                    if (null != aesKey) {
                        File dbFileZippedDecrypted = File.createTempFile("restore_db_decrypted", ".zip", tmpDir);

                        FileInputStream fis = new FileInputStream(dbFileZipped);
                        FileOutputStream fosDecrypted = new FileOutputStream(dbFileZippedDecrypted);

                        try {
                            CryptoUtils.decryptAes(aesKey, fis, fosDecrypted);
                        } finally {
                            fosDecrypted.close();
                            fis.close();
                        }

                        // The encrypted copy is removed once the decrypted copy exists.
                        dbFileZipped.delete();

                        // continue with the decrypted file
                        dbFileZipped = dbFileZippedDecrypted;
                    }

                    // open an extractor for the zipped db
                    ZipInputStream dbZipStream = new ZipInputStream(new FileInputStream(dbFileZipped));
                    // Only the first entry of the inner zip is read, and its name is not checked.
                    dbZipStream.getNextEntry();

                    File dbFileTmp = File.createTempFile("pantheon", ".db", tmpDir);
                    fos = new FileOutputStream(dbFileTmp);
                    while ((bytesRead = dbZipStream.read(buffer)) > 0) {
                        fos.write(buffer, 0, bytesRead);
                    }
                    fos.close();

                    // DbSession receives the plain database file; the temp copy is deleted right
                    // after.
                    DbSession.restoreDatabase(dbFileTmp);

                    dbFileTmp.delete();
                    dbZipStream.closeEntry();
                    dbZipStream.close();

                    dbFileZipped.delete();
                    // Marks that a database entry was found, so the check after the loop does not
                    // fail.
                    backupRestored = true;
                } else if (fileName.startsWith(PIC_DIR_SLASH)) {
                    if (ze.isDirectory()) {
                        // directory skipping
                        Log.info(LOG, "Skipping creating directory " + fileName);
                    } else {
                        Log.info(LOG, "Restore " + fileName);

                        // Restore Pictures
                        FileOutputStream fos;
                        int len;

                        // Restore each single Picture
                        String pictureName = fileName.substring(PIC_DIR_SLASH.length());
                        File pictureFile = new File(picturesDir, pictureName);
                        // never write outside the pictures directory
                        if (picturesDir != null && !pictureFile.getCanonicalPath()
                                .startsWith(picturesDir.getCanonicalPath() + File.separator)) {
                            Log.warn(LOG, "Skip " + fileName);
                            continue;
                        }
                        fos = new FileOutputStream(pictureFile);
                        InputStream picInputStream = zipFile.getInputStream(ze);
                        while ((len = picInputStream.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                        fos.close();
                        picInputStream.close();
                    }
                } else if ("settings.json".equals(fileName) || "settings.sig".equals(fileName)
                        || "lcinfo.sup".equals(fileName)) {
                    Log.warn(LOG, "Don't restore " + fileName);
                } else if (fileName.startsWith(PREFS_DIR_SLASH)) {
                    Log.warn(LOG, "Don't restore preferences");
                } else {
                    Log.warn(LOG, "Skip " + fileName);
                }
            }

            } finally {
                zipFile.close();
            }
            // Runs after the zip is closed. Pictures already extracted stay on disk even when this
            // throws because no database entry was found.
            if (!backupRestored) {
                throw new PantheonError(R.string.error_backup_restore_backup);
            }
        } else {
            // A missing backup file is reported with a literal message rather than a string
            // resource.
            throw new PantheonError("Error no backup file found");
        }
    }
}
