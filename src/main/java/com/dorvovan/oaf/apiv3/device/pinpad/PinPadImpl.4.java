package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.beeper.SoundManager;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Pin pad backed by the device's native key store through Ddi, with a local key table from DBUtils
 * mapping each main key index to real device indexes for the main key and its work keys. Native
 * calls are wrapped so that a missing native method or library ends in a failure result, not a
 * crash.
 */
class PinPadImpl implements PinPad {

    /* 是否支持新接口 */
    private boolean mIsSupportNewInterface = false;

    /* 密码键盘模式 */
    private PinKeyboardModeEnum mKeyboardMode;
	
    /* 按键输入缓存 */
    private AutoIncreaseBuffer mBuffer;
    /* 按键轮询定时器 */
    private Timer mTimer;

    /* 密码键盘类型 */
    private PinPadTypeEnum mPinPadTypeEnum;

    /* 外接密码键盘类 */
    private ExternalPinPad mExternalPinPad;
    /* 是否已布局 */
    private boolean mIsHaveSetPinpadLayout;

    /* 加解密模式 */
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    /* 初向量 */
    private byte[] mIv;

    /* 蜂鸣器 */
    private SoundManager mSoundManager;

    /**
     * 基于主密钥（新）国密算法加密数据
     *
     * @param mKeyIdx 主密钥索引
     * @param data 待加密数据
     * @param dataLen 待加密数据长度
     * @return 加密结果
     */
    private byte[] sm4ByMKey(int mKeyIdx, byte[] data, int dataLen) {
        try {
            if(!mIsSupportNewInterface){
                return null;
            }
            if (data == null || data.length == 0) {
                return null;
            }

            if (dataLen > data.length) {
                return null;
            }

            //按16字节补齐数据
            int group16 = (dataLen + 15) / 16;
            // Zero padding up to a multiple of 16 bytes, the SM4 block size. For example, dataLen
            // 20 gives group16 2, so 32 bytes are encrypted and 32 bytes are returned. A dataLen
            // of 0 gives an empty buffer, the loop never runs, ret stays -1 and the result is
            // null.
            byte[] groupData16 = new byte[group16 * 16];
            System.arraycopy(data, 0, groupData16, 0, dataLen);

            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);

            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            if (keyBean == null) {
                if(!mIsSupportNewInterface){
                    dbUtils.close();
                    return null;
                }

                Ddi.ddi_innerkey_open();

                int ret = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                LogUtils.debug("ddi_innerkey_ioctl_key_check {}", ret);

                Ddi.ddi_innerkey_close();
                if(ret != 0){
                    return null;
                }

                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);

                // The key exists on the device but has no row, so a row is added whose real index
                // equals the requested index. Later lookups then take the table path.
                keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                dbUtils.addKey(keyBean);

                dbUtils.close();
            }

            LogUtils.debug("encryptByMKey mKeyRealIdx {}", keyBean.getmKeyRealIndex());

            int[] len = new int[1];
            byte[] desResult = new byte[groupData16.length];
            int ret = -1;
            Ddi.ddi_innerkey_open();

            // 按512字节分段加密
            switch (mCipherMode) {
                case ECB:
                    // Segments are at most 512 bytes, and the last one holds the remainder. For
                    // example, 1104 padded bytes go out as 512, 512 and 80.
                    for (int i = 0; i < (groupData16.length + 511) / 512; i++) {
                        byte[] segData;
                        int length;
                        if (i * 512 + 512 > groupData16.length) {
                            length = groupData16.length - i * 512;
                        } else {
                            length = 512;
                        }
                        segData = Arrays.copyOfRange(groupData16, i * 512, i * 512 + length);

                        byte[] tmpResult = new byte[length];
                        // Mode flag 0 with a null IV selects ECB. The CBC branch passes 1 and an
                        // IV.
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyBean.getmKeyRealIndex(), (byte) 0, null, segData, length, tmpResult, len);
                        if (ret != 0) {
                            // This break leaves only the for loop. ret stays non-zero, so the
                            // method returns null rather than partial ciphertext.
                            break;
                        }
                        System.arraycopy(tmpResult, 0, desResult, i * 512, length);
                    }
                    break;
                case CBC:
                    byte[] iv = mIv;
                    for (int i = 0; i < (groupData16.length + 511) / 512; i++) {
                        byte[] segData;
                        int length;
                        if (i * 512 + 512 > groupData16.length) {
                            length = groupData16.length - i * 512;
                        } else {
                            length = 512;
                        }
                        segData = Arrays.copyOfRange(groupData16, i * 512, i * 512 + length);

                        byte[] tmpResult = new byte[length];
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyBean.getmKeyRealIndex(), (byte) 1, iv, segData, length, tmpResult, len);
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(tmpResult, 0, desResult, i * 512, length);
                        // 下一段以本段最后16字节密文作为初向量
                        iv = Arrays.copyOfRange(tmpResult, length - 16, length);
                    }
                    // The IV is used for one CBC call only. The next CBC call starts from whatever
                    // mIv is set to before it.
                    mIv = null;
                    break;
            }

            Ddi.ddi_innerkey_close();

            return ret == 0 ? desResult : null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

       @Override
    public boolean deleteMKey(int mKeyIdx) {
        if (mKeyIdx < 0) {
            return false;
        }

        try {
            DBUtils dbUtils = new DBUtils();
            // The table row is removed before the device key. With the new interface the result
            // reflects only the device delete. Without it, the result is true only when a row was
            // actually removed.
            int count = dbUtils.deleteBymKeyIndex(mKeyIdx);
            dbUtils.close();

            if(mIsSupportNewInterface){
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_delete_key(0, mKeyIdx);
                Ddi.ddi_innerkey_close();

                return ret == 0;
            }
            else {
                return count > 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean deleteWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType) {
        if (mKeyIdx < 0 ) {
            return false;
        }

        try {
            DBUtils dbUtils = new DBUtils();

            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);

            if(mIsSupportNewInterface){
                Ddi.ddi_innerkey_open();

                boolean isDeleteSuccess = false;

                // Work keys are addressed with key type 1 and their own real index from the main
                // key's row. Main keys use type 0.
                if (WorkKeyTypeEnum.MACKEY == wKeyType){
                    int ret = Ddi.ddi_innerkey_delete_key(1, keyBean.getTakRealIndex());
                    isDeleteSuccess = ret == 0;
                }else if (WorkKeyTypeEnum.TDKEY == wKeyType){
                    int ret = Ddi.ddi_innerkey_delete_key(1, keyBean.getTdkRealIndex());
                    isDeleteSuccess = ret == 0;
                }else if (WorkKeyTypeEnum.ENCRYPTIONKEY == wKeyType){
                    int ret = Ddi.ddi_innerkey_delete_key(1, keyBean.getTekRealIndex());
                    isDeleteSuccess = ret == 0;
                }else if (WorkKeyTypeEnum.PINKEY == wKeyType){
                    int ret = Ddi.ddi_innerkey_delete_key(1, keyBean.getTpkRealIndex());
                    isDeleteSuccess = ret == 0;
                }

                dbUtils.close();

                Ddi.ddi_innerkey_close();

                return isDeleteSuccess;
            }
            else {
                return false;
            }

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isKeyExist(int mKeyIdx) {
        if (mKeyIdx < 0) {
            return false;
        }

        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                byte[] data = new byte[16];
                // An external pad has no key table. Presence is probed by encrypting 16 zero
                // bytes, and any non-null result counts as the key existing.
                return mExternalPinPad.calcByMasterKey(mKeyIdx, data, data.length, AlgorithmModeEnum.DES, CalcModeEnum.ENCRYPT) != null;
            } else {
                DBUtils dbUtils = new DBUtils();
                KeyBean mainKeyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                if (mainKeyBean == null) {
                    if(!mIsSupportNewInterface){
                        dbUtils.close();
                        return false;
                    }

                    Ddi.ddi_innerkey_open();
                    // The key is absent from the table but present on the device. It is added to
                    // the table, so the next call returns true without asking the device.
                    int ret = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                    Ddi.ddi_innerkey_close();
                    if(ret != 0){
                        return false;
                    }
                    mainKeyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                    dbUtils.addKey(mainKeyBean);

                    dbUtils.close();
                }
                return true;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isKeyExist(int mKeyIdx, WorkKeyTypeEnum wKeyType) {
        if (mKeyIdx < 0 | wKeyType == null) {
            return false;
        }

        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                byte[] data = new byte[16];
                return mExternalPinPad.desByWorkKey(mKeyIdx, wKeyType, data, data.length, DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT) != null;
            } else {
                DBUtils dbUtils = new DBUtils();

                KeyBean mainKeyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                dbUtils.close();
                // A work key can only be found through its main key's row. Without that row the
                // result is false even if the device holds the key.
                if (mainKeyBean == null) {
                    return false;
                }

                Ddi.ddi_innerkey_open();
                int ret = -1;
                switch (wKeyType) {
                    case PINKEY:
                        ret = Ddi.ddi_innerkey_ioctl_key_check(1, mainKeyBean.getTpkRealIndex());
                        break;
                    case MACKEY:
                        ret = Ddi.ddi_innerkey_ioctl_key_check(1, mainKeyBean.getTakRealIndex());
                        break;
                    case TDKEY:
                        ret = Ddi.ddi_innerkey_ioctl_key_check(1, mainKeyBean.getTdkRealIndex());
                        break;
                    case ENCRYPTIONKEY:
                        ret = Ddi.ddi_innerkey_ioctl_key_check(1, mainKeyBean.getTekRealIndex());
                        break;
                }
                Ddi.ddi_innerkey_close();

                return ret == 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean format() {
        try {
            DBUtils dbUtils = new DBUtils();

            if (mIsSupportNewInterface) {
                List<KeyBean> keyBeanList = dbUtils.queryAllMkey();
                if (keyBeanList != null) {
                    Ddi.ddi_innerkey_open();

                    for (KeyBean keyBean : keyBeanList) {
                        LogUtils.debug("del mkey idx {},{}", keyBean.getmKeyIndex(), keyBean.getmKeyRealIndex());
                        // Both the requested and the real main key index are deleted, because
                        // either may be the one on the device. Return codes are ignored, so a
                        // missing key does not stop the wipe.
                        Ddi.ddi_innerkey_delete_key(0, keyBean.getmKeyIndex());
                        Ddi.ddi_innerkey_delete_key(0, keyBean.getmKeyRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyBean.getTakRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyBean.getTdkRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyBean.getTekRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyBean.getTpkRealIndex());
                    }

                    Ddi.ddi_innerkey_close();
                }
            }

            // The key table is cleared whether or not the new interface is supported. The result
            // is true unless an exception or native error occurs.
            dbUtils.deleteKey();

            dbUtils.close();

            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }


    private void doOnStartGetKey() {
        Ddi.ddi_key_open();
        // Pending key presses are cleared, so presses made before this input started never reach
        // the new buffer.
        Ddi.ddi_key_clear();

        mBuffer = new AutoIncreaseBuffer();
    }

    private void doOnFinishGetKey() {
        // This can run on the timer thread from inside the task. Cancelling there lets the current
        // run finish and stops any later ones.
        Ddi.ddi_key_close();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public int inputText(int timeout, final OnPinPadInputListener listener, final InputModeEnum mode) {
        // Return codes: -2 for bad arguments, -1 when input is already running, on a virtual pin
        // pad, or after a native error, and -5 for an external pad.
        if (listener == null || timeout < 0 || mode == null) {
            return -2;
        }

        try {
            if (isInputting()) {
                return -1;
            }
            if (Model.isVirtualPinPad()) {
                return -1;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }

            doOnStartGetKey();

            mTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                int ret;
                int[] key = new int[2];
                byte keyCode = 0;

                @Override
                public void run() {
                    // A return of 0 means no key was pressed, so nothing happens this tick.
                    // Listener callbacks run on the timer thread.
                    ret = Ddi.ddi_key_read(key);
                    if (ret != 0) {
                        if (ret == 1) {
                            keyCode = PinPadUtils.keyCodeConvert(key[0]);
                            if (keyCode == 13) {
                                listener.onInputResult(0, mBuffer.toByteArray());
                                doOnFinishGetKey();
                            } else if (keyCode == 24) {
                                listener.onInputResult(-7004, null);
                                doOnFinishGetKey();
                            } else {
                                if (keyCode == -2) {
                                    // 清除
                                    mBuffer.reset();
                                } else {
                                    mBuffer.write(keyCode);
                                }
                                // Only the echo sent to the listener is masked. The buffer keeps
                                // the real digit, and that buffer is returned on the finishing
                                // key.
                                if (mode == InputModeEnum.PASSWORD && keyCode >= '0' && keyCode <= '9') {
                                    keyCode = '*';
                                }
                                listener.onSendKey(keyCode);

                            }
                        } else if (ret == -2) {
                            listener.onInputResult(-7009, null);
                            doOnFinishGetKey();
                        } else if (ret == -5) {
                            listener.onInputResult(-7004, null);
                            doOnFinishGetKey();
                        }else {
                            listener.onInputResult(-7999, null);
                            doOnFinishGetKey();
                        }
                    }
                }
            };

            // Polling starts at once and repeats every 200 ms until a finishing key or a read
            // error ends it.
            mTimer.schedule(timerTask, 0, 200); // 0.2秒读取一次按键

            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] setPinpadLayout(PinpadLayoutEntity pinpadLayout) {
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }
            //设置密码键盘布局
            if (pinpadLayout == null) {
                return null;
            }

            // PIN键布局参数，每个键依次为左、上、右、下坐标，-1表示不使用的键位
            int[] layout = new int[60];

            int pos = 0;
            layout[pos++] = pinpadLayout.getKey1().left;
            layout[pos++] = pinpadLayout.getKey1().top;
            layout[pos++] = pinpadLayout.getKey1().right;
            layout[pos++] = pinpadLayout.getKey1().bottom;

            layout[pos++] = pinpadLayout.getKey2().left;
            layout[pos++] = pinpadLayout.getKey2().top;
            layout[pos++] = pinpadLayout.getKey2().right;
            layout[pos++] = pinpadLayout.getKey2().bottom;

            layout[pos++] = pinpadLayout.getKey3().left;
            layout[pos++] = pinpadLayout.getKey3().top;
            layout[pos++] = pinpadLayout.getKey3().right;
            layout[pos++] = pinpadLayout.getKey3().bottom;

            layout[pos++] = pinpadLayout.getKeyCancel().left;
            layout[pos++] = pinpadLayout.getKeyCancel().top;
            layout[pos++] = pinpadLayout.getKeyCancel().right;
            layout[pos++] = pinpadLayout.getKeyCancel().bottom;

            layout[pos++] = pinpadLayout.getKey4().left;
            layout[pos++] = pinpadLayout.getKey4().top;
            layout[pos++] = pinpadLayout.getKey4().right;
            layout[pos++] = pinpadLayout.getKey4().bottom;

            layout[pos++] = pinpadLayout.getKey5().left;
            layout[pos++] = pinpadLayout.getKey5().top;
            layout[pos++] = pinpadLayout.getKey5().right;
            layout[pos++] = pinpadLayout.getKey5().bottom;

            layout[pos++] = pinpadLayout.getKey6().left;
            layout[pos++] = pinpadLayout.getKey6().top;
            layout[pos++] = pinpadLayout.getKey6().right;
            layout[pos++] = pinpadLayout.getKey6().bottom;

            layout[pos++] = pinpadLayout.getKeyClear().left;
            layout[pos++] = pinpadLayout.getKeyClear().top;
            layout[pos++] = pinpadLayout.getKeyClear().right;
            layout[pos++] = pinpadLayout.getKeyClear().bottom;

            layout[pos++] = pinpadLayout.getKey7().left;
            layout[pos++] = pinpadLayout.getKey7().top;
            layout[pos++] = pinpadLayout.getKey7().right;
            layout[pos++] = pinpadLayout.getKey7().bottom;

            layout[pos++] = pinpadLayout.getKey8().left;
            layout[pos++] = pinpadLayout.getKey8().top;
            layout[pos++] = pinpadLayout.getKey8().right;
            layout[pos++] = pinpadLayout.getKey8().bottom;

            layout[pos++] = pinpadLayout.getKey9().left;
            layout[pos++] = pinpadLayout.getKey9().top;
            layout[pos++] = pinpadLayout.getKey9().right;
            layout[pos++] = pinpadLayout.getKey9().bottom;

            layout[pos++] = -1;
            layout[pos++] = -1;
            layout[pos++] = -1;
            layout[pos++] = -1;

            layout[pos++] = pinpadLayout.getKey10().left;
            layout[pos++] = pinpadLayout.getKey10().top;
            layout[pos++] = pinpadLayout.getKey10().right;
            layout[pos++] = pinpadLayout.getKey10().bottom;

            layout[pos++] = -1;
            layout[pos++] = -1;
            layout[pos++] = -1;
            layout[pos++] = -1;

            layout[pos++] = pinpadLayout.getKeyConfirm().left;
            layout[pos++] = pinpadLayout.getKeyConfirm().top;
            layout[pos++] = pinpadLayout.getKeyConfirm().right;
            layout[pos++] = pinpadLayout.getKeyConfirm().bottom;

            int ret = Ddi.ddi_enter_pinMode(2, layout);
            if (ret != 0) {
                return null;
            }

            // 设置固定或乱序模式
            try {
                // With no keyboard mode set, the device's current random or fixed setting is left
                // unchanged. FIXED sends 1, and every other mode sends 0.
                if (mKeyboardMode != null) {
                    switch (mKeyboardMode) {
                        case FIXED:
                            Ddi.ddi_pin_set_random_mode(1);
                            break;
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }

            // The device fills 10 bytes, which are returned to the caller. The layout counts as
            // set only after this read succeeds.
            byte[] random = new byte[10];
            ret = Ddi.ddi_pin_getPinRandom(random);
            if (ret != 0) {
                return null;
            }


            mIsHaveSetPinpadLayout = true;

            return random;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * 蜂鸣。
     */
    private void beep() {
        // Creating the sound manager lazily under the lock means concurrent calls create at most
        // one instance. When Model.isWithoutBeeper() is false, the manager is never created and
        // beep does nothing.
        synchronized (this) {
            if (mSoundManager == null) {
                if (Model.isWithoutBeeper()) {
                    mSoundManager = new SoundManager();
                }
            }
        }
        if (mSoundManager != null) {
            mSoundManager.beep(40);
        }
    }
}
