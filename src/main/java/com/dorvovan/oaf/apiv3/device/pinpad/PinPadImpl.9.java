package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

class PinPadImpl implements PinPad {

    private PinControl mPinControl = null;
    /**
     * ECB unless changed. Only CBC makes EpsCalPinBlock send the IV.
     */
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    /**
     * 临时存放iv的地方
     */
    private byte[] mIv;
    /**
     * 密钥分量的长度
     */
    private int mKeyComponentLen = 0x20;
    /**
     * 密钥索引
     */
    private int mKeyIndex = 0x0;
    private PinPadTypeEnum mPinPadTypeEnum;
    /**
     * 密码键盘清除模式（完全清除/退格清除）
     */
    private PinKeyboardClearModeEnum mClearMode;
    /**
     * 输入密码对用户的掩码显示方式，直接显示/星号掩码
     */
    private PinKeyboardPinMaskModeEnum mMaskMode;
    /**
     * 密码键盘模式，乱序/固定模式
     */
    private PinKeyboardModeEnum mKeyboardMode;
    /**
     * 是否设置了密码键盘版面
     */
    private boolean mIsHaveSetPinpadLayout;
    private Timer mTimer;
    private AutoIncreaseBuffer mBuffer;
    private OnInputPinListener mOnInputPinListener;

    @Override
    public byte[] EpsCalPinBlock(int mKeyIdx, int[] handlerId, byte[] transactionISN) {

        // With a null handle this returns null without cancelling the PIN input.
        if (handlerId == null) {
            return null;
        }
        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        dbUtils.close();
        // When no key is stored for the index, pending PIN input is cancelled before returning
        // null.
        if (keyBean == null) {
            LogUtils.error("没有tpk密钥");
            Ddi.ddi_pin_input_cancel();

            return null;
        }
        int tpkIndex = 0;
        if (keyBean != null) {
            tpkIndex = keyBean.getTpkRealIndex();
            LogUtils.debug("tpkIdx {}", tpkIndex);
        }
        int[] devhandle = handlerId;
        int cmd_id = 11;
        int index = 0;
        byte[] data = new byte[512];
        data[index++] = 1;
        data[index++] = 0;
        data[index++] = 1;
        data[index++] = 1;
        data[index++] = 2;
        data[index++] = 0;
        data[index++] = 2;
        data[index++] = 0;
        // Only the low 8 bits of the stored index go into the message, so an index above 255
        // wraps.
        data[index++] = (byte) (tpkIndex);
        data[index++] = 3;
        data[index++] = 0;
        data[index++] = 1;
        // Each field is a tag byte, two length bytes with the high byte first, then the value.
        // With ECB the message is 22 bytes: 4 for tag 1, 5 for tag 2, 4 for tag 3 and 9 for tag 5.
        // CBC with an 8-byte IV adds 11 more, for 33.
        data[index++] = (byte) (mCipherMode == CipherModeEnum.CBC ? 1 : 0);//加密模式
        if (mCipherMode == CipherModeEnum.CBC) {
            if (mIv != null && mIv.length != 0) {
                // The IV field is left out entirely in ECB mode, and also in CBC mode when no IV
                // is held.
                data[index++] = 4;//CBC的iv
                byte[] lenByte = ByteUtils.short2ByteArrayHigh((short) mIv.length);
                data[index++] = lenByte[0];
                data[index++] = lenByte[1];
                System.arraycopy(mIv, 0, data, index, mIv.length);
                index += mIv.length;
            }
        }
        data[index++] = 5;
        data[index++] = 0;
        data[index++] = 6;
        // transactionISN must hold at least 6 bytes. Only the first 6 are sent, and a shorter
        // array throws here.
        System.arraycopy(transactionISN, 0, data, index, 6);
        index += 6;
        LogUtils.debug("kekLen:{} data:{}", index, ByteUtils.byteArray2HexString(data));
        int pindata_len = 1;
        byte[] pindata = new byte[128];
        int[] outlen = new int[1];
        int ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], cmd_id, pindata_len, index, data, outlen, pindata);
        // Any nonzero native result cancels PIN input and returns null.
        if (ret != 0) {
            int i = Ddi.ddi_pin_input_cancel();
            LogUtils.debug("ddi_pin_input_cancel result:{}", i);
            return null;
        }
        LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(pindata));
        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
        byte[] temp = new byte[8];
        // The 8 bytes returned start at offset 3 of the response buffer. The reported output
        // length is not consulted.
        System.arraycopy(pindata, 3, temp, 0, 8);
        return temp;
    }

    @Override
    public int EpsClosePinpad(int[] handlerId) {
        int mode = 0;
        int[] devhandle = handlerId;
        if (handlerId == null) {
            return -1;
        }
        // The device is closed and then input is cancelled. Neither result affects the return
        // value, which is 0 for any non-null handle.
        int ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
        int result = Ddi.ddi_pin_input_cancel();
        LogUtils.debug("ddi_pin_input_cancel result:{}", result);
        return 0;
    }

    private int inputKeyComponentSecure(final int[] pinLenArray, int timeout, final OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);
            // This sorts the caller's array in place. A null array throws here, which leads to the
            // catch block, a -7999 result to the listener and a return of -1.
            Arrays.sort(pinLenArray);
            if (listener == null) {
                doOnFinishGetPinPress();
                return -2;
            }
            // A second request while input is running is refused without replacing the current
            // listener.
            if (isInputting()) {
                return -1;
            }
            mOnInputPinListener = listener;
            doOnStartGetPinPress(pinLenArray, timeout);
            mTimer = new Timer();

            final TimerTask waitInputTimerTask;
            // A virtual pinpad with no secure layout set reads touch events from PinControl. Every
            // other case polls key presses through Ddi.
            if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
                waitInputTimerTask = new TimerTask() {
                    int rc;
                    int[] evt_id = new int[1];
                    int[] buf_len = new int[1];
                    byte[] m_evt_buf = new byte[1024];

                    @Override
                    public void run() {
                        rc = mPinControl.get_next_event(evt_id, buf_len, m_evt_buf);
                        if (rc > 0) {
                            int pinLen;
                            if (evt_id[0] == 4 || evt_id[0] == 5) {
                                beep();
                                if (evt_id[0] == 4) {
                                    // Only a '*' is stored for each digit, so the buffer length is
                                    // the only thing this branch can check.
                                    mBuffer.write((byte) '*');
                                    if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                        mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                    }
                                    listener.onSendKey((byte) '*');
                                } else if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                    mBuffer.backspace();
                                    if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                        mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                    }
                                    listener.onSendKey((byte) 8);
                                } else {
                                    mBuffer.reset();
                                    if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                        mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                    }
                                    listener.onSendKey((byte) 0xfe);
                                }
                            } else if (evt_id[0] == 2 || evt_id[0] == 3) {
                                beep();
                                if (pinLenArray != null) {

                                    for (int i : pinLenArray) {
                                        pinLen = i;
                                        // Confirm finishes input only when the entered length
                                        // equals one of the allowed lengths. Any other length just
                                        // beeps and input continues.
                                        if (pinLen == mBuffer.toByteArray().length) {
                                            mPinControl.exit_check();
                                            mPinControl.hide_surface();
                                            LogUtils.debug("上报确认按键");
                                            doOnFinishGetPinPress();
                                            // An empty entry is reported as -7003 even when 0 is
                                            // an allowed length.
                                            listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                            return;
                                        }

                                    }
                                } else {
                                    mPinControl.exit_check();
                                    mPinControl.hide_surface();
                                    doOnFinishGetPinPress();
                                    listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                }

                            } else if (evt_id[0] == 1) {
                                beep();
                                mPinControl.exit_check();
                                mPinControl.hide_surface();

                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                            } else if (evt_id[0] == 6) {
                                mPinControl.exit_check();
                                mPinControl.hide_surface();

                                doOnFinishGetPinPress();
                                listener.onInputResult(-7009);
                            } else {
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7999);
                            }

                        }
                    }
                };
            } else {
                waitInputTimerTask = new TimerTask() {
                    int ret;
                    byte[] pPressKey = new byte[2];

                    @Override
                    public void run() {
                        int pinLen;
                        Arrays.fill(pPressKey, (byte) 0);
                        ret = Ddi.ddi_pin_input_press(pPressKey);// 读取按键
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                        switch (ret) {
                            // This result does not finish input, so the next timer tick simply
                            // polls again.
                            case -3:
                                break;
                            case -2:
                            case 1:
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7009);
                                break;
                            case -5:
                                beep();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                                break;
                            case 0:
                                beep();
                                if (pPressKey[0] == '\r') {

                                    // Here pinLenArray is never null, because the sort above would
                                    // already have thrown.
                                    for (int i : pinLenArray) {
                                        pinLen = i;
                                        if (pinLen == mBuffer.toByteArray().length) {
                                            doOnFinishGetPinPress();
                                            listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                            return;
                                        }
                                    }
                                } else {
                                    if (pPressKey[0] == 0x18) {
                                        doOnFinishGetPinPress();
                                        listener.onInputResult(-7004);
                                    } else if (pPressKey[0] == (byte) 0xfe) {
                                        if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                            mBuffer.backspace();
                                            listener.onSendKey((byte) 8);
                                        } else {
                                            mBuffer.reset();
                                            listener.onSendKey((byte) 0xfe);
                                        }
                                    } else {
                                        // Unlike the virtual branch, this stores the key byte
                                        // exactly as the device reported it.
                                        mBuffer.write(pPressKey[0]);
                                        listener.onSendKey(pPressKey[0]);
                                    }
                                }
                                break;
                            default:
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7999);
                                break;
                        }
                    }
                };
            }
            // Polling starts at once and repeats every 200 ms on the timer's thread, so the
            // listener is called from that thread.
            mTimer.schedule(waitInputTimerTask, 0, 200);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            doOnFinishGetPinPress();
            if (listener != null) {
                listener.onInputResult(-7999);
            }
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 设置密码键盘安全加密区域布局
     *
     * @param pinpadLayout 各区域布局类
     * @return 成功返回输入组件的随机排列值，失败返回null。
     */
    @Override
    public byte[] setPinpadSecureKeyEntryLayout(PinpadSecureKeyLayoutEntity pinpadLayout) {
        try {
            // An external pinpad always gets null here.
            if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL) {

                if (pinpadLayout == null) {
                    return null;
                }

                // The layout is 15 rectangles of four ints (left, top, right, bottom) in a fixed
                // order: 1, 2, 3, cancel, 4, 5, 6, clear, 7, 8, 9, unused, 10, unused, confirm.
                // Filling them takes exactly 60 slots.
                int[] nativePinpadLayout = new int[60];
                int nativePinpadLayoutIndex = 0;
                // A null rectangle from any getter throws NullPointerException out of this method,
                // because only UnsatisfiedLinkError is caught.
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey1().left;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey1().top;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey1().right;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey1().bottom;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey2().left;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey2().top;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey2().right;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey2().bottom;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey3().left;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey3().top;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey3().right;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey3().bottom;

                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKeyCancel().left;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKeyCancel().top;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKeyCancel().right;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKeyCancel().bottom;

                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey4().left;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey4().top;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey4().right;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey4().bottom;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey5().left;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey5().top;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey5().right;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey5().bottom;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey6().left;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey6().top;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey6().right;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey6().bottom;

                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKeyClear().left;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKeyClear().top;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKeyClear().right;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKeyClear().bottom;

                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey7().left;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey7().top;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey7().right;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey7().bottom;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey8().left;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey8().top;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey8().right;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey8().bottom;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey9().left;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey9().top;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey9().right;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey9().bottom;

                // A rectangle of four -1 values marks a position with no key.
                nativePinpadLayout[nativePinpadLayoutIndex++] = -1;
                nativePinpadLayout[nativePinpadLayoutIndex++] = -1;
                nativePinpadLayout[nativePinpadLayoutIndex++] = -1;
                nativePinpadLayout[nativePinpadLayoutIndex++] = -1;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey10().left;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey10().top;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey10().right;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKey10().bottom;
                nativePinpadLayout[nativePinpadLayoutIndex++] = -1;
                nativePinpadLayout[nativePinpadLayoutIndex++] = -1;
                nativePinpadLayout[nativePinpadLayoutIndex++] = -1;
                nativePinpadLayout[nativePinpadLayoutIndex++] = -1;

                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKeyConfirm().left;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKeyConfirm().top;
                nativePinpadLayout[nativePinpadLayoutIndex++] = pinpadLayout.getKeyConfirm().right;
                // This is the last slot (index 59), so the index is not advanced.
                nativePinpadLayout[nativePinpadLayoutIndex] = pinpadLayout.getKeyConfirm().bottom;

                int ret = SecureKeyEntryUtil.setPinpadLayout(2, nativePinpadLayout);
                if (ret != 0) {
                    return null;
                }
                try {
                    // When no keyboard mode has been chosen, the native random mode is left as it
                    // was. FIXED sends 1 and every other mode sends 0.
                    if (mKeyboardMode != null) {
                        switch (mKeyboardMode) {
                            case FIXED:
                                SecureKeyEntryUtil.setRandomMode(1);
                                break;
                            default:
                                SecureKeyEntryUtil.setRandomMode(0);
                                break;
                        }
                    }
                } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                    LogUtils.error("ddi_pin_set_random_mode error: {}", e);
                }

                byte[] random = new byte[10];
                ret = SecureKeyEntryUtil.getPinpadLayoutRandom(random);
                if (ret != 0) {
                    return null;
                }

                // This flag is set only after the layout and the random values have both
                // succeeded. From then on key entry polls Ddi instead of PinControl events.
                mIsHaveSetPinpadLayout = true;

                return random;

            } else {
                return null;
            }
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 初始化安全密码键盘
     *
     * @param isCheckPassword     加密密钥校验的开关
     * @param keyIndex            指定密钥索引，加密密钥
     * @param keyTypeEnum         指定加密密钥类型，如：3des
     * @param keyComponentNumEnum 密钥分量个数，2：双密钥，3：三密钥
     * @param secureKeyEntryLenEnum 密钥长度
     */
    @Override
    public int initPinPadSecureKeyEntry(boolean isCheckPassword, int keyIndex, SecureEntryKeyTypeEnum keyTypeEnum, KeyComponentNumEnum keyComponentNumEnum, SecureKeyEntryLenEnum secureKeyEntryLenEnum) {
        if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL) {
            // The valid range is 0 up to, but not including, PinPadUtils.MKEY_EXTERNAL_MAX_INDEX.
            // Both enum arguments must be non-null, while keyTypeEnum is passed through unchecked.
            if (keyIndex < 0 || keyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -2;
            } else if (keyComponentNumEnum == null || secureKeyEntryLenEnum == null) {
                return -2;
            } else {
                int num;
                // Any component count other than COMPONENT_3 is treated as 2.
                if (keyComponentNumEnum == KeyComponentNumEnum.COMPONENT_3) {
                    num = 3;
                } else {
                    num = 2;
                }

                // DES gives a component length of 0x10 (16), DES_24 and AES_24 give 0x30 (48), and
                // anything else keeps 0x20 (32).
                if (secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES) {
                    mKeyComponentLen = 0x10;
                } else if (secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES_24 || secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_AES_24) {
                    mKeyComponentLen = 0x30;
                } else {
                    mKeyComponentLen = 0x20;
                }
                // The length and index are stored before the native call, so they stay changed
                // even when that call fails.
                mKeyIndex = keyIndex;
                return SecureKeyEntryUtil.initPinpadSecureKeyEntry(isCheckPassword, keyIndex, keyTypeEnum, num);
            }
        } else {
            return -2;
        }
    }

    /**
     * 设置密码键盘模式
     *
     * @param secureKeyEntryMode 密码键盘模式枚举
     * @return 0：设置成功，其他：错误码。
     */
    @Override
    public int setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum secureKeyEntryMode) {
        // Returns -2 for an external pinpad or a null mode, and otherwise the native result.
        if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL) {
            if (secureKeyEntryMode == null) {
                return -2;
            } else {
                return SecureKeyEntryUtil.setPinpadSecureKeyEntryMode(secureKeyEntryMode);
            }
        } else {
            return -2;
        }
    }

    /**
     * onSendKey receives the key byte, '*' for a virtual-pad digit, 8 for backspace or 0xfe for a
     * full clear. onInputResult receives 0 for a completed PIN, -7003 for an empty entry, -7004,
     * -7009 or -7999.
     */
    interface OnInputPinListener {
        void onInputResult(int sdkResult);

        void onSendKey(byte key);
    }
}
