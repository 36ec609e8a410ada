package com.dorvovan.oaf.apiv3.device.pinpad;
import android.text.TextUtils;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PIN entry for the pad. It runs one input at a time, driven by a Timer, and turns the entered PIN
 * into an online PIN block using the stored key, mode and IV.
 */
class PinPadImpl implements PinPad {

    private boolean mIsHaveSetPinpadLayout;

    private PinControl mPinControl = null;

    /**
     * Chooses the inner-key calls over the legacy getonlinepinblock call.
     */
    private boolean mIsSupportNewInterface = false;

    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;

    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;

    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;

    private OnInputPinListener mOnInputPinListener;

    private PinKeyboardClearModeEnum mClearMode;

    private PinKeyboardPinMaskModeEnum mMaskMode;

    /**
     * Entered keys. Only the length matters on the virtual pad, where every key is stored as '*'.
     */
    private AutoIncreaseBuffer mBuffer;

    private Timer mTimer;

    /**
     * IV for CBC. It is reset to null after each DES, SM4 or AES block.
     */
    private byte[] mIv;

    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;

    /**
     * Starts timed PIN entry. Returns 0 once polling starts, -2 for lengths over 12 or a null
     * listener, and -1 when input is already running or startup throws. The final outcome arrives
     * through listener.onInputResult.
     */
    private int inputPin(int[] pinLen, int timeout, OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);

            // Sorts the caller's array in place, so the largest allowed length ends up last.
            // Callers reject null and empty arrays before this point.
            Arrays.sort(pinLen);

            // Refuses lengths over 12 and a missing listener with -2, before the busy check.
            if (pinLen[Math.max(0, pinLen.length - 1)] > 12
                    || listener == null) {
                doOnFinishGetPinPress();
                return -2;
            }

            if (isInputting()) {
                return -1;
            }

            mOnInputPinListener = listener;

            doOnStartGetPinPress(pinLen, timeout);

            mTimer = new Timer();
            TimerTask task;

            // The event-driven virtual keypad is used only on virtual-pad models without a custom
            // layout. Everything else polls keys through Ddi.
            if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
                /* 虚拟键盘：轮询键盘事件 */
                task = new TimerTask() {
                    int[] evt_id = new int[1];
                    int[] buf_len = new int[1];
                    byte[] m_evt_buf = new byte[1024];

                    @Override
                    public void run() {
                        /* 获取键盘事件 */
                        int rc = mPinControl.get_next_event(evt_id, buf_len, m_evt_buf);
                        if (rc > 0) {
                            if (evt_id[0] == 4 || evt_id[0] == 5) {
                                beep();
                                if (evt_id[0] == 4) { // 按键以'*'占位
                                    // The virtual pad records a placeholder, not the digit, so
                                    // mBuffer only tracks how many keys were pressed.
                                    mBuffer.write((byte) '*');
                                    if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                        /* 由于没有上报中间按键 需要用户自行显示**
                                         * 在有安全风险，必须在密文显示情况下跳转到中间按键显示，这里为利用模拟键盘盲输，注意安全风险
                                         * 请根据需求决策
                                         */
                                        mPinControl.display_asterisk(mBuffer.toByteArray().length); //显示*
                                    }
                                    listener.onSendKey((byte) '*');
                                } else {
                                    if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                        mBuffer.backspace();
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                            /* 由于没有上报中间按键 需要用户自行显示**
                                             * 在有安全风险，必须在密文显示情况下跳转到中间按键显示，这里为利用模拟键盘盲输，注意安全风险
                                             * 请根据需求决策
                                             */
                                            mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                        }
                                        // Backspace is reported to the listener as 8. A full
                                        // clear, in the branch below, is reported as -2.
                                        listener.onSendKey((byte) 8);

                                    } else {
                                        mBuffer.reset();
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                            /* 由于没有上报中间按键 需要用户自行显示**
                                             * 在有安全风险，必须在密文显示情况下跳转到中间按键显示，这里为利用模拟键盘盲输，注意安全风险
                                             * 请根据需求决策
                                             */
                                            mPinControl.display_asterisk(mBuffer.toByteArray().length); //恢复显示原始
                                        }
                                        listener.onSendKey((byte) -2);
                                    }
                                }
                            } else if (evt_id[0] == 1) { /* 退出键 */
                                beep();

                                // Every ending event on the virtual pad closes the check and hides
                                // the surface before finishing and reporting.
                                mPinControl.exit_check();
                                mPinControl.hide_surface();

                                doOnFinishGetPinPress();

                                listener.onInputResult(-7004);

                            } else if (evt_id[0] == 2 || evt_id[0] == 3) { //确定键
                                beep();

                                if (pinLen == null) {
                                    mPinControl.exit_check();
                                    mPinControl.hide_surface();

                                    doOnFinishGetPinPress();
                                    listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);

                                } else {
                                    for (int length : pinLen) {
                                        // Confirm only ends input when the current count matches
                                        // one of the allowed lengths. Otherwise the press is
                                        // ignored and polling goes on. A 0 in pinLen lets an empty
                                        // entry finish with -7003.
                                        if (length == mBuffer.toByteArray().length) {
                                            mPinControl.exit_check();
                                            mPinControl.hide_surface();
                                            LogUtils.debug("上报确认按键");
                                            doOnFinishGetPinPress();
                                            listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                            break;
                                        }
                                    }
                                }
                            } else if (evt_id[0] == 6) { // 键盘超时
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

                /* 通过 Ddi 轮询按键 */
                task = new TimerTask() {
                    int ret;
                    byte[] keyCode = new byte[2];

                    @Override
                    public void run() {
                        Arrays.fill(keyCode, (byte) 0);

                        ret = Ddi.ddi_pin_input_press(keyCode);
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);

                        if (ret == 0) {
                            beep();

                            if (keyCode[0] == 13) { //确定键
                                // Same rule as the virtual pad: a confirm press with a count not
                                // listed in pinLen is dropped and the timer keeps polling.
                                for (int length : pinLen) {
                                    if (length == mBuffer.toByteArray().length) {
                                        doOnFinishGetPinPress();
                                        listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                        break;
                                    }
                                }
                            } else if (keyCode[0] == 24) {
                                doOnFinishGetPinPress();

                                listener.onInputResult(-7004);
                            } else if (keyCode[0] == -2) { //清除键/删除键
                                if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                    mBuffer.backspace();
                                    listener.onSendKey((byte) 8);
                                } else {
                                    mBuffer.reset();
                                    listener.onSendKey((byte) -2);
                                }
                            } else { //普通按键
                                // On this path the raw key byte is stored, and its count is what
                                // confirm checks against pinLen.
                                mBuffer.write(keyCode[0]);
                                listener.onSendKey(keyCode[0]);
                            }
                        } else if (ret == -2 || ret == 1) {
                            doOnFinishGetPinPress();

                            listener.onInputResult(-7009);

                        } else if (ret == -5) {
                            beep();

                            doOnFinishGetPinPress();

                            listener.onInputResult(-7004);

                        } else if (ret != -3) {
                            doOnFinishGetPinPress();

                            listener.onInputResult(-7999);

                        }
                    }
                };
            }
            // Polls every 200 ms, starting at once. Each tick handles at most one event or key.
            mTimer.schedule(task, 0, 200);

            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            doOnFinishGetPinPress();
            // A failure while starting reports -7999 to the listener and also returns -1, so
            // callers may see both.
            if (listener != null) {
                listener.onInputResult(-7999);
            }
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int inputOnlinePin(final int[] pinLen, final int timeout, final byte[] panBlock, final int mKeyIdx, final PinAlgorithmModeEnum pinAlgMode, final OnPinPadInputListener listener) {
        try {
            // At least 13 characters keep the substring start at length - 13 non-negative; shorter
            // blocks are rejected before any key is pressed.
            if (panBlock == null || panBlock.length < 13) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }

            if (pinLen == null || pinLen.length == 0
                    || timeout < 0
                    || mKeyIdx < 0
                    || pinAlgMode == null
                    || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }

            return inputPin(pinLen, timeout, new OnInputPinListener() {

                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);

                    if (retCode == 0) {
                        int ret = -1;
                        // 8 byte 长度置0
                        byte[] pinblockdata = new byte[8];

                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();

                        // DUKPT does not use tpkIdx, so a missing key record fails only the other
                        // modes, with -7001.
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            int tpkIdx = 0;

                            if (keyBean != null) {
                                tpkIdx = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkIdx);
                            }

                            byte[] pan = new byte[8];
                            if (panBlock != null) {
                                LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(panBlock));

                                String cardNo = ByteUtils.asciiByteArray2String(panBlock);
                                // Takes the 12 digits just left of the last character, packed two
                                // per byte into pan[2..7]; pan[0..1] stay zero. For example,
                                // "4111111111111111" (16 characters) gives substring(3, 15) =
                                // "111111111111", which packs into 6 bytes.
                                String cardNo1 = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
                                System.arraycopy(ByteUtils.hexString2ByteArray(cardNo1), 0, pan, 2, 6);

                                LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(pan));
                            }

                            // The legacy interface only computes DES blocks. SM4 and DUKPT leave
                            // ret at -1, which is reported as -7999.
                            if (!mIsSupportNewInterface) {
                                switch (mAlgMode) {
                                    case DES:
                                        ret = Ddi.ddi_pin_getonlinepinblock(0, tpkIdx, 8, pan, pinblockdata);
                                        break;

                                    case SM4:
                                    case DUKPT:
                                        ret = -1;
                                        break;

                                    default:
                                        break;
                                }
                            } else {
                                // This call is handed a one-element array to receive the output
                                // length.
                                int[] len = new int[1];

                                /* 打开inner */
                                Ddi.ddi_innerkey_open();

                                switch (mAlgMode) {
                                    case DES: {
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt(
                                                (byte) 0,
                                                tpkIdx,
                                                mCipherMode == CipherModeEnum.CBC ? (byte) 1 : 0,
                                                mIv,
                                                8,
                                                pan,
                                                len,
                                                pinblockdata
                                        );

                                        // The IV is consumed by this one block. A later CBC
                                        // request needs the IV set again, since the next call will
                                        // see null.
                                        mIv = null;
                                    }

                                    break;

                                    case SM4: {
                                        // 16 字节数据块，PAN 放在后 8 字节
                                        byte[] tmp = new byte[16];
                                        // The SM4 block is 16 bytes. The input puts the 8 PAN
                                        // bytes in the upper half, and the lower half stays zero.
                                        pinblockdata = new byte[16];
                                        System.arraycopy(pan, 0, tmp, 8, 8);

                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt(
                                                (byte) 3,
                                                tpkIdx,
                                                mCipherMode == CipherModeEnum.CBC ? (byte) 1 : 0,
                                                mIv,
                                                16,
                                                tmp,
                                                len,
                                                pinblockdata
                                        );

                                        mIv = null;
                                    }
                                    break;

                                    case DUKPT: {
                                        int groupIdx;
                                        int keyIdx;
                                        // Splits the flat index into a DUKPT group and a slot:
                                        // 0..9 map to group 0, and 10 and above map to group 1
                                        // with 10 subtracted. For example, 12 becomes group 1, key
                                        // 2.
                                        if (mKeyIdx < 10) {
                                            groupIdx = 0;
                                            keyIdx = mKeyIdx;
                                        } else {
                                            groupIdx = 1;
                                            keyIdx = mKeyIdx - 10;
                                        }

                                        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {

                                            if (dukptAESGenerateKeyTypeEnum == null) {
                                                LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                                ret = -1;
                                            } else {
                                                ret = DukptUtils.dukptCalculatePin(groupIdx, keyIdx, pinAlgMode, dukptAESGenerateKeyTypeEnum, pan, pinblockdata);
                                            }
                                        } else {
                                            // The DES DUKPT call gets the 6 packed PAN bytes with
                                            // no leading zero bytes, unlike the 8-byte layout used
                                            // above.
                                            pan = new byte[6];
                                            if (panBlock != null) {
                                                LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(panBlock));

                                                String cardNo = ByteUtils.asciiByteArray2String(panBlock);
                                                System.arraycopy(ByteUtils.hexString2ByteArray(cardNo.substring(cardNo.length() - 13, cardNo.length() - 1)), 0, pan, 0, 6);

                                                LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(pan));
                                            }

                                            // The DUKPT session is opened and closed around this
                                            // single call, nested inside the inner-key session.
                                            Ddi.ddi_dukpt_open();

                                            ret = Ddi.ddi_dukpt_get_pin((byte) groupIdx, keyIdx, 0, pan, pinblockdata);

                                            Ddi.ddi_dukpt_close();
                                        }
                                    }
                                    break;

                                    default:
                                        break;

                                }

                                /* 关闭inner */
                                Ddi.ddi_innerkey_close();
                            }

                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                            LogUtils.debug("pinblock length {}", pinblockdata.length);
                        }

                        // Input is cancelled after the block is computed, on both success and
                        // failure.
                        LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());

                        // Only -7001 is passed through. Every other failure collapses to -7999,
                        // and failure callbacks always carry a fresh 8-byte array, never null.
                        if (ret == 0) {
                            listener.onInputResult(0, pinblockdata);
                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }

                    } else {
                        // Failed or cancelled input is cancelled on the Ddi side before the code
                        // is forwarded unchanged.
                        Ddi.ddi_pin_input_cancel();

                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int inputOnlinePin(final int[] pinLen, final int timeout, final String cardNumber, final int mKeyIdx, final PinAlgorithmModeEnum pinAlgMode, final OnPinPadInputListener listener) {
        try {
            if (pinLen == null || pinLen.length == 0
                    || timeout < 0
                    || mKeyIdx < 0
                    || pinAlgMode == null
                    || listener == null) {
                LogUtils.error("inputOnlinePin parameters error");
                doOnFinishGetPinPress();
                return -2;
            }

            if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT0 || pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT3 || pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                if (TextUtils.isEmpty(cardNumber)) {
                    LogUtils.error("CardNumber need non-null");
                    return -2;
                }
            }

            return inputPin(pinLen, timeout, new OnInputPinListener() {

                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);

                    if (retCode == 0) {
                        int ret = -1;
                        // 8 byte 长度置0
                        byte[] pinblockdata = new byte[8];

                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();

                        // A missing key record fails every mode except DUKPT, which does not read
                        // tpkIdx.
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            int tpkIdx = 0;
                            if (keyBean != null) {
                                tpkIdx = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}", tpkIdx);
                            }

                            byte[] pan = new byte[8];
                            byte[] panBlock;
                            String cardNo1 = null;
                            if (cardNumber != null) {
                                panBlock = cardNumber.getBytes();
                                LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(panBlock));

                                String cardNo = ByteUtils.asciiByteArray2String(panBlock);
                                // Same 12-digit extraction as the byte[] overload. With a null
                                // cardNumber, cardNo1 stays null and pan is left unfilled. Only
                                // FMT0, FMT3 and FMT4 reject an empty number up front.
                                cardNo1 = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
                                System.arraycopy(ByteUtils.hexString2ByteArray(cardNo1), 0, pan, 2, 6);

                                LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(pan));
                            }

                            if (!mIsSupportNewInterface) {
                                switch (mAlgMode) {
                                    case DES:
                                        ret = Ddi.ddi_pin_getonlinepinblock(0, tpkIdx, 8, pan, pinblockdata);
                                        break;

                                    case SM4:
                                    case DUKPT:
                                        ret = -1;
                                        break;

                                    default:
                                        break;
                                }
                            } else {
                                /* 打开inner */
                                Ddi.ddi_innerkey_open();

                                switch (mAlgMode) {
                                    // SM4 and AES produce a 16-byte block and then fall through to
                                    // the shared DES call.
                                    case SM4:
                                    case AES:
                                        pinblockdata = new byte[16];
                                        // fall through
                                    case DES: {
                                        // FMT4 always needs a 16-byte block, even under DES.
                                        if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                                            pinblockdata = new byte[16];
                                        }

                                        ret = calculatePinBlock(mAlgMode, pinAlgMode, tpkIdx, cardNumber, pinblockdata);

                                        // Clears the IV after one use, as in the byte[] overload.
                                        // The DUKPT branch leaves it untouched.
                                        mIv = null;
                                    }
                                    break;

                                    case DUKPT: {
                                        int groupIdx;
                                        int keyIdx;
                                        // Same group/slot split as the other overload: 0..9 map to
                                        // group 0, and 10 and above map to group 1 at index minus
                                        // 10.
                                        if (mKeyIdx < 10) {
                                            groupIdx = 0;
                                            keyIdx = mKeyIdx;
                                        } else {
                                            groupIdx = 1;
                                            keyIdx = mKeyIdx - 10;
                                        }

                                        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                                            if (dukptAESGenerateKeyTypeEnum == null) {
                                                LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                                ret = -1;
                                            } else {
                                                ret = DukptUtils.dukptCalculatePin(groupIdx, keyIdx, pinAlgMode, dukptAESGenerateKeyTypeEnum, pan, pinblockdata);
                                            }
                                        } else {
                                            // Rebuilds pan as the 6 packed bytes without the zero
                                            // prefix. If no card number was given, it stays
                                            // unfilled.
                                            pan = new byte[6];
                                            if (cardNo1 != null) {
                                                System.arraycopy(ByteUtils.hexString2ByteArray(cardNo1), 0, pan, 0, 6);
                                            }
                                            LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(pan));

                                            Ddi.ddi_dukpt_open();

                                            ret = Ddi.ddi_dukpt_get_pin((byte) groupIdx, keyIdx, 0, pan, pinblockdata);

                                            Ddi.ddi_dukpt_close();
                                        }
                                    }
                                    break;

                                    default:
                                        break;

                                }

                                /* 关闭inner */
                                Ddi.ddi_innerkey_close();
                            }

                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                            LogUtils.debug("pinblock length {}", pinblockdata.length);
                        }

                        LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());

                        // Same mapping as the other overload: 0 carries the block, -7001 passes
                        // through, and anything else becomes -7999 with an 8-byte array.
                        if (ret == 0) {
                            listener.onInputResult(0, pinblockdata);
                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }

                    } else {
                        Ddi.ddi_pin_input_cancel();

                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    interface OnInputPinListener {

        /**
         * 输入结果
         * @param retCode 返回值
         */
        void onInputResult(int retCode);

        /**
         * 按键通知
         * @param keyCode 按键值
         */
        void onSendKey(byte keyCode);
    }

}
