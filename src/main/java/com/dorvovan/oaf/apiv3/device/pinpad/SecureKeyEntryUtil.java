/*
 * Drives a pinpad's secure key entry feature through native Ddi calls. Each session method opens
 * the pinpad in MODE, sends one or more commands under MODE_SECURE_KEY_ENTRY, and closes the
 * device before returning, including when a command fails, so no handle outlives a call. Each
 * command is a byte buffer of fields, each laid out as a tag byte, two length bytes and the value.
 * initPinpadSecureKeyEntry stores the key index, key type and component count in static fields,
 * and setPinpadSecureKeyEntryMode later reads them, so init must run first for the caller's values
 * to be sent. Results are int codes (0 on success, -7999 on device or command failure, plus
 * method-specific codes), or a KCV byte array that is null on failure.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.xinguodu.ddiinterface.Ddi;

/**
 * Has only static members, so the key parameter fields persist between calls and are shared by
 * every caller in the process.
 */
public class SecureKeyEntryUtil {
    private static final String TAG = "SecureKeyEntryUtil";

    /**
     * Passes type and layout straight to the native layout call and returns its code unchanged; no
     * device open or close happens here.
     */
    public static int setPinpadLayout(int  type, int [] layout) {
        int ret;
        ret = Ddi.ddi_enter_pinMode(type,layout);
        return ret;
    }
    /**
     * The native call fills the caller-supplied array; its size is not checked here.
     */
    public static int getPinpadLayoutRandom(byte[] random) {
        int ret;
        ret = Ddi.ddi_pin_getPinRandom(random);
        return  ret;
    }
    /**
     * Forwards the mode and discards any result the native call may give.
     */
    public static void setRandomMode(int mode)
    {
        Ddi.ddi_pin_set_random_mode(mode);
    }

    // Command
    private static final int CMD_SET_INPUT_MODE           = 0x01;   // Set input mode
    private static final int CMD_SET_NEED_MANAGER_PWD     = 0x02;   // Set used manager password
    private static final int CMD_GET_STATUS               = 0x03;   // Get status
    private static final int CMD_SET_MANAGER_PARAMETER    = 0x04;   // Set manager parameter
    private static final int CMD_MANAGER_PWD              = 0x05;   // Manager password
    private static final int CMD_SET_KEY_PARAMETER        = 0x06;   // Set key parameter
    private static final int CMD_GET_KCV                  = 0x07;   // Get kcv
    private static final int CMD_CANCEL_INPUT             = 0x08;   // Cancel input

    /**
     * Passed when opening and closing the device, while MODE_SECURE_KEY_ENTRY is passed on every
     * ddi_pinpad_deal_cmd call.
     */
    private static final int MODE                         = 0x00;   // Pinpad
    private static final int MODE_SECURE_KEY_ENTRY        = 0x10;   // Secure key entry

    // TAG
    private static final byte TAG_PARAMETER_INPUT_MODE    = 0x01;   // Parameter input mode: 0-input pwd, 1-input key
    private static final byte TAG_SET_NEED_MANAGER_PWD    = 0x02;   // Whether manager password input is needed to enter
    private static final byte TAG_GET_NEED_MANAGER_PWD    = 0x03;
    private static final byte TAG_GET_STATUS              = 0x04;   // Get status
    private static final byte TAG_MANAGER_NUM             = 0x05;   // Manager num
    private static final byte TAG_MANAGER_INPUT_MODE      = 0x06;
    private static final byte TAG_KEY_INDEX               = 0x07;
    private static final byte TAG_KEY_COMPONENT_NUM       = 0x08;
    private static final byte TAG_KEY_TYPE                = 0x09;
    private static final byte TAG_KEY_COMPONENT_KCV       = 0x0A;
    private static final byte TAG_INPUT_FINISH            = 0x0B;

    private static final int MODE_INPUT_PWD               = 0x00;
    private static final int MODE_INPUT_KEY               = 0x01;

    private static final int PWD_CHECK_MANAGER_A          = 0x00;
    private static final int PWD_MANAGER_A_FIRST_INPUT    = 0x01;
    private static final int PWD_MANAGER_A_SECOND_INPUT   = 0x02;
    private static final int PWD_CHECK_MANAGER_B          = 0x03;
    private static final int PWD_MANAGER_B_FIRST_INPUT    = 0x04;
    private static final int PWD_MANAGER_B_SECOND_INPUT   = 0x05;
    private static final int PWD_CHECK_MANAGER_C          = 0x06;
    private static final int PWD_MANAGER_C_FIRST_INPUT    = 0x07;
    private static final int PWD_MANAGER_C_SECOND_INPUT   = 0x08;

    /**
     * These hold their defaults until initPinpadSecureKeyEntry overwrites them, so calling
     * setPinpadSecureKeyEntryMode first sends two components, index 0 and the DES type value.
     */
    private static int mKeyComponentNum = 2;   // Key component number
    private static int mKeyIndex = 0x00;       // Key index to enter
    private static SecureEntryKeyTypeEnum mKeyTypeEnum = SecureEntryKeyTypeEnum.SECURE_ENTRY_KEY_TYPE_ENUM_DES;

    /**
     * Stores the key parameters, then sends the need-manager-password flag. Returns -7999 if the
     * open or the command fails. Without a password check it returns 0; with one it also queries
     * status and returns -7012 or -7013 instead of 0, so callers must not treat those two as
     * failures.
     */
    public static int initPinpadSecureKeyEntry(boolean isCheckPassword, int keyIndex, SecureEntryKeyTypeEnum keyTypeEnum, int keyComponentNum) {
        int ret;
        int mode;
        int cmd;
        int count;
        byte[] data;
        // The native open writes the handle into element 0; only that element goes to each
        // command, while the whole array goes to close.
        int[] devhandle = new int[10];
        byte[] tmpResult = new byte[128];
        int[] len = new int[1];

        // Stored before the device is opened, so these change even when the method later returns
        // -7999.
        mKeyComponentNum = keyComponentNum;
        mKeyIndex = keyIndex;
        mKeyTypeEnum = keyTypeEnum;

        LogUtils.debug("{}initPinpadSecureKeyEntry isCheckPassword:{}", TAG, isCheckPassword);
        LogUtils.debug("{}initPinpadSecureKeyEntry keyIndex:{}", TAG, keyIndex);
        LogUtils.debug("{}initPinpadSecureKeyEntry keyTypeEnum:{}", TAG, keyTypeEnum);
        LogUtils.debug("{}initPinpadSecureKeyEntry keyComponentNum:{}", TAG, keyComponentNum);

        mode = MODE;
        ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
        LogUtils.debug("{}ddi_pinpad_opendevice ret:{}", TAG, ret);

        if (ret != 0) {
            return -7999;
        }

        LogUtils.debug("{}ddi_pinpad_opendevice devhandle:{}", TAG, devhandle[0]);

        // set password need
        mode = MODE_SECURE_KEY_ENTRY;
        cmd = CMD_SET_NEED_MANAGER_PWD;
        data = new byte[512];
        count = 0;
        // count ends at 4 and is the number of bytes sent; the rest of the 512-byte buffer is
        // ignored. The value is 0 when a password check is requested and 1 otherwise, so
        // isCheckPassword=true sends 02 00 01 00.
        data[count++] = TAG_SET_NEED_MANAGER_PWD;
        data[count++] = 0;
        data[count++] = 1;
        if (isCheckPassword) {
            data[count++] = 0;
        } else {
            data[count++] = 1;
        }
        // Fresh buffers for each command, so an earlier response cannot be read as this one's.
        tmpResult = new byte[128];
        len = new int[1];
        LogUtils.debug("{}set need password data:{}", TAG, ByteUtils.byteArray2HexString(data));
        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, count, data, len, tmpResult);
        LogUtils.debug("{}set need password result:{}", TAG, ret);
        if (ret != 0) {
            // Close is issued on every failure path so the handle is released; its result is not
            // checked.
            Ddi.ddi_pinpad_closedevice(MODE, devhandle);
            return -7999;
        }
        if (isCheckPassword) {
            // get status
            mode = MODE_SECURE_KEY_ENTRY;
            cmd = CMD_GET_STATUS;
            data = new byte[512];
            count = 0;
            data[count++] = TAG_GET_STATUS;
            data[count++] = 0;
            data[count++] = 1;
            data[count++] = 0;
            tmpResult = new byte[128];
            len = new int[1];
            LogUtils.debug("{}get status data:{}", TAG, ByteUtils.byteArray2HexString(data));
            ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, count, data, len, tmpResult);
            LogUtils.debug("{}get status result:{}", TAG, ret);
            if (ret != 0) {
                Ddi.ddi_pinpad_closedevice(MODE, devhandle);
                return -7999;
            }
            LogUtils.debug("{}get status tmpResult:{}", TAG, ByteUtils.byteArray2HexString(tmpResult));
            // The byte at offset 3, just past a tag and two length bytes, is the status value;
            // 0x00 counts as first run.
            boolean isFirstRun = tmpResult[3] == 0x00;
            LogUtils.debug("{}get status isFirstRun:{}", TAG, isFirstRun);
            // The device is closed here and the method returns inside this branch, so the close at
            // the end runs only when no password check was requested.
            mode = MODE;
            ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
            LogUtils.debug("{}ddi_pinpad_closedevice ret:{}", TAG,ret);
            // Always true inside the outer branch, so one of the two codes is always returned
            // here.
            if (isCheckPassword) {
                // -7012: first run, -7013: not first run
                if (isFirstRun) {
                    return -7012;
                } else {
                    return -7013;
                }
            }
        }
        mode = MODE;
        ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
        LogUtils.debug("{}ddi_pinpad_closedevice ret:{}", TAG,ret);
        return 0;
    }

    /**
     * Sends either the manager parameters (password mode) or the key parameters (any other mode),
     * then the input-mode command, all on one open handle. Returns 0, or -7999 if the open or any
     * command fails.
     */
    public static int setPinpadSecureKeyEntryMode(SecureKeyEntryModeEnum secureKeyEntryMode) {
        int ret;
        int mode;
        int cmd;
        int count;
        byte[] data;
        int[] devhandle = new int[10];
        byte[] tmpResult;
        int[] len;

        LogUtils.debug("{}setPinpadSecureKeyEntryMode secureKeyEntryMode:{}", TAG, secureKeyEntryMode);
        mode = MODE;
        ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
        LogUtils.debug("{}ddi_pinpad_opendevice ret:{}", TAG,ret);
        if (ret != 0) {
            return -7999;
        }
        LogUtils.debug("{}ddi_pinpad_opendevice devhandle:{}", TAG, devhandle[0]);
        data = new byte[512];
        count = 0;
        tmpResult = new byte[128];
        len = new int[1];
        // Any value other than ENTRY_MODE_ENUM_PASSWORD, null included, takes the key branch.
        if (secureKeyEntryMode == SecureKeyEntryModeEnum.ENTRY_MODE_ENUM_PASSWORD) { // Password input mode
            // MANAGER
            mode = MODE_SECURE_KEY_ENTRY;
            cmd = CMD_SET_MANAGER_PARAMETER;
            data = new byte[512];
            count = 0;
            data[count++] = TAG_MANAGER_NUM;
            data[count++] = 0;
            data[count++] = 1;
            // The component count from init is sent as the manager count; the cast keeps only the
            // low 8 bits, so 258 would send 2.
            data[count++] = (byte)mKeyComponentNum;
            LogUtils.debug("{}set MANAGER:{}", TAG, ByteUtils.byteArray2HexString(data));
            ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, count, data, len, tmpResult);
            LogUtils.debug("{}MANAGER result:{}", TAG, ret);
            if (ret != 0) {
                Ddi.ddi_pinpad_closedevice(MODE, devhandle);
                return -7999;
            }
        } else { // Key input mode
            // key
            mode = MODE_SECURE_KEY_ENTRY;
            cmd = CMD_SET_KEY_PARAMETER;
            count = 0;
            // Three fields share one buffer: the key index with a two-byte value whose high byte
            // is always 0, the component count and the key type. With index 5, three components
            // and AES, the 13 bytes sent are 07 00 02 00 05 08 00 01 03 09 00 01 04.
            data[count++] = TAG_KEY_INDEX;
            data[count++] = 0;
            data[count++] = 2;
            data[count++] = 0;
            // Only the low byte of the index is sent, so an index above 255 loses its high bits.
            data[count++] = (byte)mKeyIndex;
            data[count++] = TAG_KEY_COMPONENT_NUM;
            data[count++] = 0;
            data[count++] = 1;
            data[count++] = (byte)mKeyComponentNum;
            data[count++] = TAG_KEY_TYPE;
            data[count++] = 0;
            data[count++] = 1;
            // Only AES maps to 4; every other type, DES included, sends 0.
            if (mKeyTypeEnum == SecureEntryKeyTypeEnum.SECURE_ENTRY_KEY_TYPE_ENUM_AES) {
                data[count++] = 4;
            } else {
                data[count++] = 0;
            }
            LogUtils.debug("{}set key:{}", TAG, ByteUtils.byteArray2HexString(data));
            ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, count, data, len, tmpResult);
            LogUtils.debug("{}set key result:{}", TAG, ret);
            if (ret != 0) {
                Ddi.ddi_pinpad_closedevice(MODE, devhandle);
                return -7999;
            }
        }
        // mode
        mode = MODE_SECURE_KEY_ENTRY;
        cmd = CMD_SET_INPUT_MODE;
        data = new byte[512];
        count = 0;
        data[count++] = TAG_PARAMETER_INPUT_MODE;
        data[count++] = 0;
        data[count++] = 1;
        // Matches the branch above: 0 for password mode and 1 for every other mode.
        if (secureKeyEntryMode == SecureKeyEntryModeEnum.ENTRY_MODE_ENUM_PASSWORD) {
            data[count++] = 0;
        } else {
            data[count++] = 1;
        }
        tmpResult = new byte[128];
        len = new int[1];
        LogUtils.debug("{}set input mode data:{}", TAG, ByteUtils.byteArray2HexString(data));
        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, count, data, len, tmpResult);
        LogUtils.debug("{}setPinpadSecureKeyEntryMode result:{}", TAG, ret);

        if (ret != 0) {
            Ddi.ddi_pinpad_closedevice(MODE, devhandle);
            return -7999;
        }
        mode = MODE;
        ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
        LogUtils.debug("{}ddi_pinpad_closedevice ret:{}", TAG,ret);
        return 0;
    }

    /**
     * Sends one manager password input step, using the enum's ordinal as the one-byte value, so
     * reordering ManagerPwdInputMode changes what the pinpad receives. When the command fails,
     * verify steps map to -7014, second-input steps to -7015 and any other step to -7999.
     */
    public static int processManagerPassword(ManagerPwdInputMode managerPwdInputMode) {
        int ret;
        int mode;
        int cmd;
        int count;
        byte[] data;
        int[] devhandle = new int[10];
        byte[] tmpResult = new byte[128];
        int[] len = new int[1];

        mode = MODE;
        ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
        LogUtils.debug("{}ddi_pinpad_opendevice ret:{}", TAG,ret);
        if (ret != 0) {
            return -7999;
        }
        LogUtils.debug("{}ddi_pinpad_opendevice devhandle:{}", TAG, devhandle[0]);

        mode = MODE_SECURE_KEY_ENTRY;
        cmd = CMD_MANAGER_PWD;
        count = 0;
        data = new byte[512];
        count = 0;
        tmpResult = new byte[128];
        len = new int[1];
        data[count++] = TAG_MANAGER_INPUT_MODE;
        data[count++] = 0;
        data[count++] = 1;
        data[count++] = (byte)managerPwdInputMode.ordinal();
        LogUtils.debug("{}processManagerPassword data:{}", TAG, ByteUtils.byteArray2HexString(data));
        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, count, data, len, tmpResult);
        LogUtils.debug("{}processManagerPassword result:{}", TAG, ret);
        if (ret != 0) {
            // Closed before the code is chosen, so every failure path releases the handle.
            Ddi.ddi_pinpad_closedevice(MODE, devhandle);
            switch (managerPwdInputMode) {
                case MODE_INPUT_VERIFY_PWD_A:
                case MODE_INPUT_VERIFY_PWD_B:
                case MODE_INPUT_VERIFY_PWD_C:
                    // password incorrect
                    return -7014;
                case MODE_INPUT_PWD_A_SECOND:
                case MODE_INPUT_PWD_B_SECOND:
                case MODE_INPUT_PWD_C_SECOND:
                    // second input differs from the first
                    return -7015;
                default:
                    return -7999;
            }
        }
        mode = MODE;
        ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
        LogUtils.debug("{}ddi_pinpad_closedevice ret:{}", TAG,ret);
        return 0;
    }

    /**
     * Requests the KCV for the given component input mode and returns the four bytes at response
     * offsets 3 to 6, or null if the open or the command fails. The int is cast to byte, so only
     * its low 8 bits are sent.
     */
    public static byte[] processKeyComponent(int keyComponentInputMode) {
        int ret;
        int mode;
        int cmd;
        int count;
        byte[] data;
        int[] devhandle = new int[10];
        byte[] tmpResult;
        int[] len;

        mode = MODE;
        ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
        LogUtils.debug("{}ddi_pinpad_opendevice ret:{}", TAG, ret);
        if (ret != 0) {
            return null;
        }
        LogUtils.debug("{}ddi_pinpad_opendevice devhandle:{}", TAG, devhandle[0]);

        mode = MODE_SECURE_KEY_ENTRY;
        cmd = CMD_GET_KCV;
        count = 0;
        data = new byte[512];
        count = 0;
        tmpResult = new byte[128];
        len = new int[1];
        data[count++] = TAG_KEY_COMPONENT_KCV;
        data[count++] = 0;
        data[count++] = 1;
        data[count++] = (byte)keyComponentInputMode;
        LogUtils.debug("{}processKeyComponent data:{}", TAG, ByteUtils.byteArray2HexString(data));
        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, count, data, len, tmpResult);
        LogUtils.debug("{}get kcv result:{}", TAG, ret);

        if (ret != 0) {
            Ddi.ddi_pinpad_closedevice(MODE, devhandle);
            return null;
        }

        byte[] kcv= new byte[4];
        // len[0] is not consulted; the copy always takes offsets 3 through 6 of the 128-byte
        // buffer.
        System.arraycopy(tmpResult, 3, kcv, 0, 4);
        LogUtils.debug("{}processKeyComponent tmpResult:{}", TAG, ByteUtils.byteArray2HexString(tmpResult));

        // The close result is only logged; the copied kcv is returned either way.
        mode = MODE;
        ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
        LogUtils.debug("{}ddi_pinpad_closedevice ret:{}", TAG,ret);
        return kcv;
    }

    /**
     * Sends the cancel-input command with the input-finish field set to 0. Returns 0 or -7999, and
     * unlike the other session methods it reads none of the stored key fields.
     */
    public static int exitSecureKeyEntry() {
        int ret;
        int mode;
        int cmd;
        int count;
        byte[] data;
        int[] devhandle = new int[10];
        byte[] tmpResult;
        int[] len;

        mode = MODE;
        ret = Ddi.ddi_pinpad_opendevice(mode, devhandle);
        LogUtils.debug("{}ddi_pinpad_opendevice ret:{}", TAG, ret);
        if (ret != 0) {
            return -7999;
        }
        LogUtils.debug("{}ddi_pinpad_opendevice devhandle:{}", TAG, devhandle[0]);

        mode = MODE_SECURE_KEY_ENTRY;
        cmd = CMD_CANCEL_INPUT;
        count = 0;
        data = new byte[512];
        count = 0;
        tmpResult = new byte[128];
        len = new int[1];
        data[count++] = TAG_INPUT_FINISH;
        data[count++] = 0;
        data[count++] = 1;
        data[count++] = 0;
        LogUtils.debug("{}exitSecureKeyEntry data:{}", TAG, ByteUtils.byteArray2HexString(data));
        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], mode, cmd, count, data, len, tmpResult);
        LogUtils.debug("{}exitSecureKeyEntry result:{}", TAG, ret);

        if (ret != 0) {
            Ddi.ddi_pinpad_closedevice(MODE, devhandle);
            return -7999;
        }

        // The close result is logged but does not change the returned 0, as in the other session
        // methods.
        mode = MODE;
        ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
        LogUtils.debug("{}ddi_pinpad_closedevice ret:{}", TAG,ret);
        return 0;
    }

}
