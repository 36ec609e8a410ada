package com.dorvovan.oaf.apiv3.device.pinpad;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;

/**
 * Routes PIN pad work either to the Ddi native layer or, when the type is EXTERNAL, to
 * ExternalPinPad. DUKPT in AES mode goes through DukptUtils instead.
 */
class PinPadImpl implements PinPad {

    private ExternalPinPad mExternalPinPad;
    private byte[] mIv;
    private boolean mIsSupportNewInterface = false;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;

    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private PinPadTypeEnum mPinPadTypeEnum;

    /**
     * Internal callback for inputPin: the result code when entry ends, plus each key press.
     */
    interface OnInputPinListener {
        void onInputResult(int retCode);

        void onSendKey(byte keyCode);
    }

    @Override
    public void dukptKsnIncrease(int mKeyIdx) {
        if (mKeyIdx < 0) {
            return;
        }
        try {
            if(!mIsSupportNewInterface) {
                return;
            }
            if(mKeyIdx > 19) {
                return;
            }

            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                DukptUtils.dukptKsnIncrease(mKeyIdx);
                return;
            }

            // Indices 0-19 map onto two device banks of ten, e.g. 13 becomes bank 1, index 3. The
            // same split appears in every DUKPT call, so any change must be made in all of them.
            int checkKeyIndex = 0;
            if (mKeyIdx >= 10) {
                checkKeyIndex = 1;
                mKeyIdx = mKeyIdx - 10;
            }

            Ddi.ddi_dukpt_open();
            Ddi.ddi_dukpt_add_ksncnt(checkKeyIndex, mKeyIdx, (byte) 0x01);
            Ddi.ddi_dukpt_close();

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] dukptCurrentKsn(int mKeyIdx) {
        if (mKeyIdx < 0) {
            return null;
        }

        try {
            if(!mIsSupportNewInterface) {
                return null;
            }
            if(mKeyIdx > 19) {
                return null;
            }

            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                return DukptUtils.dukptCurrentKsn(mKeyIdx);
            }

            int checkKeyIndex = 0;
            if (mKeyIdx >= 10) {
                checkKeyIndex = 1;
                mKeyIdx = mKeyIdx - 10;
            }

            byte[] ksn = new byte[10];
            int ret;

            Ddi.ddi_dukpt_open();
            ret = Ddi.ddi_dukpt_getksn(checkKeyIndex, mKeyIdx, new int[1], ksn);
            Ddi.ddi_dukpt_close();

            if(ret == 0) {
                return ksn;
            }
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen) {
        // Defaults to ECB with no IV.
        return dukptEncrypt(mKeyIdx, keyMode, data, dataLen, DesAlgorithmModeEnum.ECB, null);
    }

    @Override
    public byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desMode, byte[] iv) {

        try {
            if(mKeyIdx < 0 || mKeyIdx > 19) {
                return null;
            }
            // data must hold at least dataLen bytes; an empty array is rejected even when dataLen
            // is 0.
            if(data == null || data.length == 0 || data.length < dataLen) {
                return null;
            }
            if(keyMode == null) {
                return null;
            }
            if(desMode == null) {
                return null;
            }
            if(!mIsSupportNewInterface) {
                return null;
            }

            LogUtils.debug("dukptAlgorithmModeEnum:{} dukptAESGenerateKeyTypeEnum:{}", dukptAlgorithmModeEnum, dukptAESGenerateKeyTypeEnum);

            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                // AES DUKPT needs the key type set first, or it returns null.
                if(dukptAESGenerateKeyTypeEnum == null) {
                    LogUtils.error("DukptAESGenerateKeyTypeEnum is null");
                    return null;
                }
                return DukptUtils.dukptEncrypt(mKeyIdx, keyMode, data, dataLen, desMode, iv, dukptAESGenerateKeyTypeEnum);
            }

            int checkKeyIndex = 0;
            if (mKeyIdx >= 10) {
                checkKeyIndex = 1;
                mKeyIdx = mKeyIdx - 10;
            }

            // Round the length up to a whole 8-byte DES block, e.g. dataLen 13 gives 16. The new
            // array is zero-filled, so the copied data is padded with 0x00 and the padded length
            // goes to the device.
            byte[] outBuffer = new byte[(dataLen + 7) / 8 * 8];
            byte[] inBuffer = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0 ,inBuffer, 0 , dataLen);

            int ret;
            Ddi.ddi_dukpt_open();
            ret = Ddi.ddi_dukpt_encrypt(checkKeyIndex, mKeyIdx, (byte) (DesAlgorithmModeEnum.ECB.equals(desMode) ? 0x00 : 0x01), iv,
                    DukptKeyModeEnum.REQUEST.equals(keyMode) ? 0x00 : 0x01, inBuffer, inBuffer.length, outBuffer);
            Ddi.ddi_dukpt_close();

            if(ret == 0) {
                return outBuffer;
            }
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] accountEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desMode, byte[] iv) {

        try {
            if(mKeyIdx < 0 || mKeyIdx > 19) {
                return null;
            }
            if(data == null || data.length == 0 || data.length < dataLen) {
                return null;
            }
            if(keyMode == null) {
                return null;
            }
            if(desMode == null) {
                return null;
            }
            if(!mIsSupportNewInterface) {
                return null;
            }

            // High nibble is the key mode (0x00 request, 0x10 otherwise) and low nibble the
            // chaining (0x00 ECB, 0x01 otherwise), e.g. response with CBC gives 0x11.
            int mode = 0x00;
            if(DukptKeyModeEnum.REQUEST.equals(keyMode)) {
                mode |= 0x00;
            } else {
                mode |= 0x10;
            }
            if(DesAlgorithmModeEnum.ECB.equals(desMode)) {
                mode |= 0x00;
            } else {
                mode |= 0x01;
            }
            int checkKeyIndex = 0;
            if (mKeyIdx >= 10) {
                checkKeyIndex = 1;
                mKeyIdx = mKeyIdx - 10;
            }

            // The output buffer holds exactly dataLen bytes, while the input below is padded to a
            // multiple of 8, e.g. dataLen 13 gives 13 out and 16 in.
            byte[] outBuffer = new byte[(dataLen)];
            byte[] inBuffer = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0 ,inBuffer, 0 , dataLen);

            int ret;
            Ddi.ddi_dukpt_open();
            ret = Ddi.ddi_innerkey_account_encrypt(mode, checkKeyIndex, mKeyIdx, inBuffer, inBuffer.length, iv,
                    outBuffer);
            Ddi.ddi_dukpt_close();

            if(ret == 0) {
                return outBuffer;
            }
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int inputOnlinePinEps(int[] pinLen, int timeout, byte[] transactionISN, int mKeyIdx, OnPinPadInputListener listener) {

        try {
            // Only a negative key index is rejected here; the upper bound is left to the key
            // lookup.
            if(transactionISN == null || transactionISN.length != 6
                    || pinLen == null || pinLen.length == 0
                    || timeout < 0
                    || mKeyIdx < 0
                    || listener == null) {
                // Bad arguments give -2, while key, interface and device failures report -7999
                // through the listener, and exceptions return -1.
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }

            if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                LogUtils.debug("keyIndex:{} TransactionISN:{}", mKeyIdx, ByteUtils.byteArray2HexString(transactionISN));
                // The first and last entries of pinLen are passed as the two length arguments; a
                // one-element array passes the same value twice.
                return mExternalPinPad.inputOnlinePinEps(pinLen[0], pinLen[pinLen.length - 1], timeout, transactionISN, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        if(retCode == 0 && data != null && data.length == 8) {
                            // The type is flipped to INTERNAL only around this call so desByWKey
                            // runs while the field reads INTERNAL, then set back to EXTERNAL.
                            mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;
                            byte[] pb = desByWKey(mKeyIdx, WorkKeyTypeEnum.PINKEY, data, data.length, CalcModeEnum.ENCRYPT);
                            mPinPadTypeEnum  = PinPadTypeEnum.EXTERNAL;
                            LogUtils.debug("pb:{}", ByteUtils.byteArray2HexString(pb));
                            if(pb != null) {
                                listener.onInputResult(0, pb);
                            } else {
                                listener.onInputResult(-1, new byte[8]);
                            }
                        } else {
                            listener.onInputResult(retCode, new byte[8]);
                        }
                    }

                    @Override
                    public void onSendKey(byte keyCode) {

                    }
                });
            }

            return inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(final int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if(retCode == 0) {
                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        // Without a stored key record, only DUKPT mode may go on; tpkIdx then
                        // stays 0.
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }
                        int tpkIdx = 0;
                        if(keyBean != null) {
                            tpkIdx = keyBean.getTpkRealIndex();
                            LogUtils.debug("tpkIdx {}", tpkIdx);
                        }

                        if (!mIsSupportNewInterface) {
                            LogUtils.error("should support new API");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }

                        int ret;
                        int i = 0;
                        int[] devhandle = new int[10];

                        ret = Ddi.ddi_pinpad_opendevice(0x00, devhandle);
                        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
                        if (ret != 0) {
                            int result = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }

                        int cmd_unid = 11;
                        int kek_num = 1;
                        // The command body is a run of tag, two length bytes (high byte first, as
                        // the fixed fields write 0x00 then the length) and value. Without an IV it
                        // is 22 bytes; an 8-byte IV adds 11, giving 33.
                        byte[] data = new byte[512];

                        data[i++] = 0x01;
                        data[i++] = (byte) (0x00);
                        data[i++] = 0x01;
                        data[i++] = 0x01;
                        data[i++] = 0x02;
                        data[i++] = (byte) (0x00);
                        data[i++] = 0x02;
                        data[i++] = (byte) (0x00);
                        // Only the low 8 bits of the stored TPK index are sent.
                        data[i++] = (byte) tpkIdx;
                        data[i++] = 0x03;
                        data[i++] = (byte) (0x00);
                        data[i++] = 0x01;
                        // Cipher mode byte is 0x01 for CBC and 0x00 for anything else.
                        data[i++] = (byte) (mCipherMode == CipherModeEnum.CBC ? 0x01 : 0x00);
                        // The IV field is written only for CBC with a non-empty IV, so CBC without
                        // an IV sends no tag 0x04.
                        if (mCipherMode == CipherModeEnum.CBC && mIv != null && mIv.length != 0) {
                            //IV_DATA
                            data[i++] = 0x04;
                            byte[] kekLen = ByteUtils.short2ByteArrayHigh((short) mIv.length);
                            data[i++] = kekLen[0];
                            data[i++] = kekLen[1];
                            System.arraycopy(mIv, 0, data, i, mIv.length);
                            i += mIv.length;
                        }
                        //DATA
                        data[i++] = 0x05;
                        data[i++] = (byte) (0x00);
                        data[i++] = 0x06;
                        // transactionISN was checked to be exactly 6 bytes, matching the fixed
                        // length byte above.
                        System.arraycopy(transactionISN, 0, data, i, 6);
                        i += 6;
                        LogUtils.debug("kekLen:{} data:{}", i, ByteUtils.byteArray2HexString(data));
                        int[] out_len = new int[1];
                        byte[] tmpResult = new byte[128];
                        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], cmd_unid, kek_num, i, data, out_len, tmpResult);
                        if (ret != 0) {
                            int result = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                            listener.onInputResult(-7999, new byte[8]);
                            return;
                        }

                        LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0x00, devhandle));
                        LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(tmpResult));

                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
                        int result = Ddi.ddi_pin_input_cancel();
                        LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                        byte[] pinblock = new byte[8];
                        // The PIN block is the 8 bytes that start at offset 3 of the device reply.
                        System.arraycopy(tmpResult, 3, pinblock, 0, 8);
                        listener.onInputResult(0, pinblock);
                        return;
                    }
                    // Any non-zero input result cancels PIN entry and passes the code on with a
                    // zero-filled 8-byte block.
                    Ddi.ddi_pin_input_cancel();
                    listener.onInputResult(retCode, new byte[8]);
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
        } catch (Exception |NoSuchMethodError |UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public boolean isExistExtPinPad() {
        // 0 from the device-info query is taken to mean an external pad is attached.
        return (mExternalPinPad.extPinPadGetDeviceInfo() == 0);
    }

    @Override
    public int externalPinPadDisp(int line, int starColumn, boolean isOpenLight, byte[] content) {
        return mExternalPinPad.pinPadDisp(line, starColumn, isOpenLight, content);
    }

    @Override
    public String externalPinPadGetSn() {
        return mExternalPinPad.extPinPadGetSn();
    }

    @Override
    public int elecSignature(String signCode, int timeout, OnSignatureListener listener) {
        LogUtils.error("Enter elecSignature");
        // A null signCode or listener returns -2 before the external pad is touched.
        if(signCode == null) {
            return -2;
        } else if(listener == null) {
            return -2;
        }
        return mExternalPinPad.signature(signCode, timeout, listener);
    }

    @Override
    public int EpsInputOnlinePin(int[] pinLen, int timeout, int mKeyIdx, OnEpsPinPadInputListener listener) {
        try {
            if(pinLen == null || pinLen.length == 0
                    || timeout < 0
                    || mKeyIdx < 0
                    || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }

            return inputPin(pinLen, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(final int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if(retCode == 0) {
                        DBUtils dbUtils = new DBUtils();
                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            Ddi.ddi_pin_input_cancel();
                            // Failure paths hand the listener a zero-filled array of ten ints, the
                            // same size as the handle array.
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }

                        if(keyBean != null) {
                            LogUtils.debug("tpkIdx {}", keyBean.getTpkRealIndex());
                        }

                        if (!mIsSupportNewInterface) {
                            LogUtils.error("should support new API");
                            Ddi.ddi_pin_input_cancel();
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }

                        int ret;
                        int[] devhandle = new int[10];

                        ret = Ddi.ddi_pinpad_opendevice(0x00, devhandle);
                        LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
                        if (ret != 0) {
                            int result = Ddi.ddi_pin_input_cancel();
                            LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                            listener.onInputResult(-7999, new int[10]);
                            return;
                        }

                        // On success the device is left open here, and the handle array goes to
                        // the listener instead of a PIN block.
                        listener.onInputResult(0, devhandle);
                        return;
                    }
                    Ddi.ddi_pin_input_cancel();
                    listener.onInputResult(retCode, new int[10]);
                }

                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });

        } catch (Exception |NoSuchMethodError |UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

}
