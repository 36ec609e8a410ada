package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;

class PinPadImpl implements PinPad {
    private PinKeyboardClearModeEnum mClearMode;
    private PinKeyboardViewModeEnum mViewMode;
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private byte[] mIv;
    private ExternalPinPad mExternalPinPad;
    private PinPadTypeEnum mPinPadTypeEnum;
    private boolean mIsSupportNewInterface = false;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;

    private byte[] mac9606(int mKeyIdx, byte[] data, DesKeyModeEnum keyMode) {
        if (data == null) {
            return null;
        }

        byte[] srcData;
        byte[] tmpXor8 = new byte[8];

        // Data is zero-padded to a multiple of 8, so 13 bytes become 16. Empty data XORs nothing,
        // and 8 zero bytes are encrypted.
        srcData = new byte[((data.length + 7) / 8) * 8];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));

        // All blocks are XORed together and only the final XOR is encrypted, once.
        for (int i = 0; i < (srcData.length / 8); i++) {
            tmpXor8 = ByteUtils.xor8(tmpXor8, Arrays.copyOfRange(srcData, i * 8, i * 8 + 8));

            if (tmpXor8 == null) {
                return null;
            }
        }

        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(tmpXor8));

        byte[] tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, tmpXor8, 8, keyMode, CalcModeEnum.ENCRYPT);
        if (tmp != null) {
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(tmp));

            return tmp;
        }

        return null;
    }

    private byte[] mac9606Sm4(int mKeyIdx, byte[] data) {
        if (data == null) {
            return null;
        }

        byte[] srcData;
        byte[] tmpXor16 = new byte[16];

        // Same scheme with 16-byte blocks, so 20 bytes are padded to 32. Only the first 8 bytes of
        // the encrypted block are returned.
        srcData = new byte[((data.length + 15) / 16) * 16];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));

        for (int i = 0; i < (srcData.length / 16); i++) {
            tmpXor16 = ByteUtils.xor16(tmpXor16, Arrays.copyOfRange(srcData, i * 16, i * 16 + 16));

            if (tmpXor16 == null) {
                return null;
            }
        }

        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(tmpXor16));

        byte[] tmp = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, tmpXor16, 16, CalcModeEnum.ENCRYPT);
        if (tmp != null) {
            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(tmp));
            tmp = Arrays.copyOfRange(tmp, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(tmp));

            return tmp;
        }

        return null;
    }

    private byte[] x919(int mKeyIdx, byte[] data) {
        if (data == null) {
            return null;
        }

        byte[] srcData;

        // The internal pad first tries the device's own X9.19 calculation. The software chain
        // below runs only when that call returns nonzero.
        if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL) {
            byte[] outData = new byte[8];
            int ret = ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum.X919, mKeyIdx, WorkKeyTypeEnum.MACKEY, data, outData);
            LogUtils.debug("ddi_innerkey_ioctl_calc_mac x919 ret:{}", ret);
            if (ret == 0) {
                return outData;
            }

            srcData = new byte[((data.length + 7) / 8) * 8];
            System.arraycopy(data, 0, srcData, 0, data.length);
            LogUtils.debug("x919 srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));

            byte[] tmp8 = new byte[8];

            // Each block is XORed with the previous result and single-DES encrypted with the first
            // key half, as in CBC. The last result is then decrypted with the second half and
            // encrypted again with the first half.
            for (int i = 0; i < (srcData.length / 8); i++) {
                byte[] tmpXor8;

                tmpXor8 = ByteUtils.xor8(tmp8, Arrays.copyOfRange(srcData, i * 8, i * 8 + 8));

                if (tmpXor8 == null) {
                    return null;
                }

                // Clears the previous chaining value before the reference is replaced.
                Arrays.fill(tmp8, (byte) 0);
                tmp8 = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, tmpXor8, tmpXor8.length, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);

                if (tmp8 == null) {
                    return null;
                }
            }
            // If the decrypt step fails, tmp8 stays null and null is returned.
            tmp8 = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, tmp8, tmp8.length, DesKeyModeEnum.KEY_LAST, CalcModeEnum.DECRYPT);
            if (tmp8 != null) {
                tmp8 = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, tmp8, tmp8.length, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);
            }
            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(tmp8));
            return tmp8;
        } else {

            srcData = new byte[((data.length + 7) / 8) * 8];
            System.arraycopy(data, 0, srcData, 0, data.length);
            LogUtils.debug("E919 srcData \n{}", ByteUtils.byteArray2HexString(srcData));

            return mExternalPinPad.calcMacE919(mKeyIdx, WorkKeyTypeEnum.MACKEY, srcData, srcData.length);
        }
    }

    /**
     * Returns -6 for a MAC mode other than CBC or X919, -1 when mKeyIdx has no stored key entry,
     * and otherwise the native result. 0 means outData holds the MAC.
     */
    private int ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum modeEnum, int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] inData, byte[] outData) {
        int iRet = 0;
        int[] wlen = new int[1];

        byte[] buf = new byte[inData.length + 64];

        byte algorithmNo;

        switch (modeEnum) {
            case CBC:
                algorithmNo = 4;   //Algorithm(Mac): CBC-MAC
                break;
            case X919:
                algorithmNo = 5;   //Algorithm(Mac): X9.19
                break;
            default:
                return -6;
        }

        // The request header is the algorithm number followed by four zero bytes, a 4-byte key
        // index, a 4-byte data length and then the data. These 13 header bytes fit inside the 64
        // extra bytes of buf.
        buf[iRet++] = algorithmNo;
        buf[iRet++] = 0;
        buf[iRet++] = 0;
        buf[iRet++] = 0;
        buf[iRet++] = 0;

        //look up the stored key entry of the main key index
        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        dbUtils.close();
        if (keyBean == null) {
            return -1;
        }
        //java key index to sdk work key index
        int readIdx;
        // Any work key type other than MAC, TD or PIN key uses the TEK index.
        if (wKeyType == WorkKeyTypeEnum.MACKEY) {
            readIdx = keyBean.getTakRealIndex();
        } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
            readIdx = keyBean.getTdkRealIndex();
        } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
            readIdx = keyBean.getTpkRealIndex();
        } else {
            readIdx = keyBean.getTekRealIndex();
        }
        LogUtils.debug("readIdx {}", readIdx);

        byte[] keyIdxData = ByteUtils.intToBytes(readIdx);
        byte[] dataLeng = ByteUtils.intToBytes(inData.length);
        System.arraycopy(keyIdxData, 0, buf, iRet, 4);
        iRet += 4;
        System.arraycopy(dataLeng, 0, buf, iRet, 4);
        iRet += 4;
        System.arraycopy(inData, 0, buf, iRet, inData.length);
        iRet += inData.length;

        Ddi.ddi_innerkey_open();
        iRet = Ddi.ddi_innerkey_ioctl_for_java(9, iRet, buf, wlen, outData);
        Ddi.ddi_innerkey_close();
        LogUtils.debug("ddi_innerkey_ioctl_for_java ret:{} wlen:{}", iRet, wlen[0]);

        return iRet;
    }

    @Override
    public void setAlgorithmMode(AlgorithmModeEnum algMode) {
        if (algMode == null) {
            return;
        }

        mAlgMode = algMode;
    }

    @Override
    public void setCipherMode(CipherModeEnum cipherMode) {
        if (cipherMode == null) {
            return;
        }

        mCipherMode = cipherMode;
    }

    /**
     * Stores the caller's array itself; dukptCipherKeyInject may later replace mIv.
     */
    @Override
    public void setCipherInitializationVector(byte[] iv) {
        if (iv == null) {
            return;
        }

        mIv = iv;
    }

    @Override
    public void setPinKeyboardMode(PinKeyboardModeEnum keyboardMode) {
        if (keyboardMode == null) {
            return;
        }

        mKeyboardMode = keyboardMode;
    }

    @Override
    public void setPinKeyboardClearMode(PinKeyboardClearModeEnum clearMode) {
        if (clearMode == null) {
            return;
        }

        mClearMode = clearMode;

        try {
            // CLEAR maps to 0 and every other mode to 1. A native failure is only printed, and
            // mClearMode keeps the new value.
            Ddi.ddi_pin_set_clear_mode(PinKeyboardClearModeEnum.CLEAR.equals(mClearMode) ? 0 : 1);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum maskMode) {
        if (maskMode == null) {
            return;
        }

        mMaskMode = maskMode;
    }

    @Override
    public void setPinKeyboardViewMode(PinKeyboardViewModeEnum viewMode) {
        if (viewMode == null) {
            return;
        }

        mViewMode = viewMode;
    }

    @Override
    public void setDukptAlgorithmMode(DukptAlgorithmModeEnum algMode) {
        if (algMode != null) {
            dukptAlgorithmModeEnum = algMode;
        }
    }

    /**
     * Unlike the other setters, this accepts null.
     */
    @Override
    public void setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum generateKeyType) {
        dukptAESGenerateKeyTypeEnum = generateKeyType;
    }

    @Override
    public int dukptKeyInject(int mKeyIdx, DukptKeyTypeEnum keyType, byte[] keyData, int keyDataLen, byte[] ksn) {
        try {
            // A negative keyDataLen passes this check. It then fails in copyOfRange, and the catch
            // turns that into -1.
            if (mKeyIdx < 0
                    || keyType == null
                    || keyData == null
                    || keyData.length == 0
                    || keyData.length < keyDataLen
                    || ksn == null) {
                return -2;
            }

            if (!mIsSupportNewInterface) {
                return -1;
            }

            if (mKeyIdx > 19) {
                return -7002;
            }

            int groupIdx;
            int keyIdx;

            // Indexes 0 to 9 map to group 0 and 10 to 19 to group 1, so index 13 becomes group 1,
            // slot 3.
            if (mKeyIdx < 10) {
                groupIdx = 0;
                keyIdx = mKeyIdx;
            } else {
                groupIdx = 1;
                keyIdx = mKeyIdx - 10;
            }

            // The KSN is cut to its first ksnLen bytes, or right-aligned behind 0xFF fill. For
            // example, an 8-byte KSN becomes FF FF followed by the 8 bytes.
            int ksnLen = 10;
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                ksnLen = 12;
            }

            byte[] formatKsn = new byte[ksnLen];
            if (ksn.length >= ksnLen) {
                System.arraycopy(ksn, 0, formatKsn, 0, ksnLen);
            } else {
                Arrays.fill(formatKsn, (byte) 0xFF);
                System.arraycopy(ksn, 0, formatKsn, ksnLen - ksn.length, ksn.length);
            }

            int ret;
            LogUtils.debug("dukptAlgorithmModeEnum:{}", dukptAlgorithmModeEnum);
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                // AES injection needs a generate-key type. Because setDukptAESGenerateKeyType
                // accepts null, the type can be cleared, and this branch then returns -1.
                if (dukptAESGenerateKeyTypeEnum == null) {
                    LogUtils.error("DukptAESGenerateKeyTypeEnum is null");
                    return -1;
                }
                // The AES path passes the caller's ksn as given; formatKsn is used only by the
                // non-AES path.
                ret = DukptUtils.dukptKeyInject(groupIdx, keyIdx, keyType, keyData, keyDataLen, ksn, dukptAESGenerateKeyTypeEnum);
            } else {
                Ddi.ddi_dukpt_open();
                ret = Ddi.ddi_dukpt_inject((byte) (groupIdx),
                        (byte) (keyIdx),
                        DukptKeyTypeEnum.BDK.equals(keyType) ? (byte) 0x02 : (byte) 0x01,
                        Arrays.copyOfRange(keyData, 0, keyDataLen),
                        (byte) keyDataLen,
                        formatKsn,
                        (byte) formatKsn.length);
                Ddi.ddi_dukpt_close();
            }
            LogUtils.debug("dukpt key inject return:{}", ret);

            // Any nonzero native result is reported as -1, so the device's own code is visible
            // only in the log.
            return ret != 0 ? -1 : 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();

            return -1;
        }
    }

    /**
     * @param dukptKeyIdx      DUKPT key index to store the key at (0 to 19)
     * @param decKeyIdx        main key index of the key that decrypts keyCipherData
     * @param workKeyTypeEnum  null to use decKeyIdx itself, otherwise the work key type under decKeyIdx
     * @param keyType          The key type of keyCipherData
     * @param calcModeEnum     calculation mode applied with the decrypting key
     * @param keyCipherData    encrypted key, 16 or 24 bytes
     * @param ksn              KSN, cut or left-padded with 0xFF to 10 bytes
     * @return 0 on success, a negative value on error
     */
    @Override
    public int dukptCipherKeyInject(int dukptKeyIdx,
                                    int decKeyIdx,
                                    WorkKeyTypeEnum workKeyTypeEnum,
                                    DukptKeyTypeEnum keyType,
                                    CalcModeEnum calcModeEnum,
                                    byte[] keyCipherData,
                                    byte[] ksn) {
        // Argument errors give -2, and an unsupported interface gives -1. An index above 19 gives
        // -7002, a missing key entry -7001, and a device failure -7999 or -1.
        if (dukptKeyIdx < 0 || keyType == null || decKeyIdx < 0 || keyCipherData == null
                || ksn == null || calcModeEnum == null) {

            return -2;
        }

        try {
            byte[] iv;

            int keyLen = keyCipherData.length;
            LogUtils.debug("dukptKeyIdx:{} decKeyIdx:{} DukptKeyTypeEnum:{} keyLen:{}", dukptKeyIdx, decKeyIdx, keyType, keyLen);
            LogUtils.debug("WorkKeyTypeEnum:{} CalcModeEnum:{} KSN:{}", workKeyTypeEnum, calcModeEnum, ByteUtils.byteArray2HexString(ksn));

            if (keyLen != 16 && keyLen != 24) {
                LogUtils.debug("Key length error");

                return -2;
            }

            if (!mIsSupportNewInterface) {
                return -1;
            }

            if (dukptKeyIdx > 19) {
                return -7002;
            }

            byte[] tag01 = new byte[4];
            Arrays.fill(tag01, (byte) 0);

            // Byte 3 of tag01 selects the algorithm: 0x04 for AES, 0x03 for SM4, and 0x00 for
            // everything else.
            if (mAlgMode == AlgorithmModeEnum.AES) {
                tag01[3] = 0x04;
            } else if (mAlgMode == AlgorithmModeEnum.SM4) {
                tag01[3] = 0x03;
            } else {
                tag01[3] = 0x00;
            }

            // Byte 0 of tag01 encodes the block mode and direction: ECB encrypt 0x00, ECB decrypt
            // 0x80, CBC encrypt 0x40, CBC decrypt 0xC0. Any other cipher mode is rejected with
            // -7999 before the device is opened.
            if (mCipherMode == CipherModeEnum.ECB) {
                if (calcModeEnum == CalcModeEnum.DECRYPT) {
                    tag01[0] = (byte) 0x80;
                }
            } else if (mCipherMode == CipherModeEnum.CBC) {
                if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                    tag01[0] = (byte) 0x40;
                } else {
                    tag01[0] = (byte) 0xC0;
                }
            } else {
                LogUtils.debug("CipherModeEnum " + mCipherMode + " is not support");
                return -7999;
            }

            int realIdx = decKeyIdx;
            if (workKeyTypeEnum != null) {
                // Byte 2 of tag01 tells the device that the decrypting key is a work key under
                // decKeyIdx rather than the main key itself.
                tag01[2] = 0x01;

                //look up the stored key entry of the main key index
                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(decKeyIdx);
                dbUtils.close();
                if (keyBean == null) {
                    return -7001;
                }
                //java key index to sdk work key index
                if (workKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
                    realIdx = keyBean.getTakRealIndex();
                } else if (workKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
                    realIdx = keyBean.getTdkRealIndex();
                } else if (workKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
                    realIdx = keyBean.getTpkRealIndex();
                } else {
                    realIdx = keyBean.getTekRealIndex();
                }
                LogUtils.debug("realIdx {}", realIdx);
            }

            byte[] tag02 = ByteUtils.intToBytes2(realIdx);
            // With ECB, or when no IV was set, an all-zero IV of the block size is sent: 16 bytes
            // for AES and SM4, 8 for DES. In CBC a preset IV of the wrong length gives -2.
            if (mIv == null || mCipherMode == CipherModeEnum.ECB) { // default
                if (mAlgMode == AlgorithmModeEnum.AES || mAlgMode == AlgorithmModeEnum.SM4) {
                    mIv = new byte[16];
                } else {
                    mIv = new byte[8];
                }
                iv = mIv;
            } else {
                LogUtils.debug("mIv:{} mIv.length:{}", ByteUtils.byteArray2HexString(mIv), mIv.length);
                if ((mAlgMode == AlgorithmModeEnum.AES || mAlgMode == AlgorithmModeEnum.SM4) && mIv.length != 16) {

                    return -2;
                } else if (mAlgMode == AlgorithmModeEnum.DES && mIv.length != 8) {
                    return -2;
                } else {
                    iv = mIv;
                }
            }

            int groupIdx;
            int keyIdx;

            if (dukptKeyIdx < 10) {
                groupIdx = 0;
                keyIdx = dukptKeyIdx;
            } else {
                groupIdx = 1;
                keyIdx = dukptKeyIdx - 10;
            }

            // The KSN sent here is always 10 bytes, whatever the algorithm mode.
            int ksnLen = 10;
            byte[] formatKsn = new byte[ksnLen];
            if (ksn.length >= ksnLen) {
                System.arraycopy(ksn, 0, formatKsn, 0, ksnLen);
            } else {
                Arrays.fill(formatKsn, (byte) 0xFF);
                System.arraycopy(ksn, 0, formatKsn, ksnLen - ksn.length, ksn.length);
            }

            // The key record is type, group, slot, key length, key, KSN length, KSN. That is 31
            // bytes for a 16-byte key and 39 for a 24-byte key, and it must stay under 256 because
            // its length is sent in one byte.
            byte[] tag04 = new byte[1 + 1 + 1 + 1 + keyLen
                    + 1 + formatKsn.length];

            int index = 0;
            tag04[index++] = keyType == DukptKeyTypeEnum.BDK ? (byte) 0x00 : (byte) 0x01;
            tag04[index++] = (byte) groupIdx;
            tag04[index++] = (byte) keyIdx;
            tag04[index++] = (byte) keyLen;
            System.arraycopy(keyCipherData, 0, tag04, index, keyLen);
            index += keyLen;
            tag04[index++] = (byte) formatKsn.length;
            System.arraycopy(formatKsn, 0, tag04, index, formatKsn.length);

            int[] devhandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, devhandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
            if (ret != 0) {
                LogUtils.debug("pinpad open device fail");
                return -7999;
            }

            int keyID = 15;     // command: dukpt key inject
            int keyStep = 1;
            byte[] data = new byte[512];

            // The payload is a run of TLV entries: a tag byte, a zero byte and a one-byte length,
            // then the value. Tags 1 to 4 carry the mode flags, the key index, the IV and the key
            // record.
            int dataLen = 0;
            data[dataLen++] = 1; // tag01
            data[dataLen++] = 0;
            data[dataLen++] = (byte) tag01.length;
            System.arraycopy(tag01, 0, data, dataLen, tag01.length);

            // dataLen is not advanced after tag01's value, so tag02 is placed at dataLen plus
            // tag01.length. After this block dataLen is 3 + 4 + 3 + tag02.length.
            data[dataLen + tag01.length] = 2; // tag02
            data[dataLen + tag01.length + 1] = 0;
            data[dataLen + tag01.length + 2] = (byte) tag02.length;
            System.arraycopy(tag02, 0, data, dataLen + tag01.length + 3, tag02.length);
            dataLen = dataLen + tag01.length + 3 + tag02.length;

            data[dataLen++] = 3; // tag03
            data[dataLen++] = 0;
            data[dataLen++] = (byte) iv.length;
            System.arraycopy(iv, 0, data, dataLen, iv.length);
            dataLen += iv.length;

            data[dataLen++] = 4; // tag04
            data[dataLen++] = 0;
            data[dataLen++] = (byte) tag04.length;
            System.arraycopy(tag04, 0, data, dataLen, tag04.length);
            dataLen += tag04.length;
            LogUtils.debug("DataLen:{} data:{}", dataLen, ByteUtils.byteArray2HexString(data));

            int[] ReLen = new int[1];
            byte ReData[] = new byte[128];
            ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], keyID, keyStep, dataLen, data, ReLen, ReData);
            LogUtils.debug("deal cmd ret:{}", ret);
            Ddi.ddi_pinpad_closedevice(0, devhandle);

            return ret == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();

            return -1;
        }
    }
}
