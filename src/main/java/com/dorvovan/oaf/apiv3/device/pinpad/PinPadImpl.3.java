package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;

class PinPadImpl implements PinPad {

    /**
     * Chooses between the older innerkey calls, which take no cipher mode or IV, and the newer
     * ones that do.
     */
    private boolean mIsSupportNewInterface = false;
    /**
     * Consumed by the next CBC operation, then set back to null.
     */
    private byte[] mIv;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private ExternalPinPad mExternalPinPad;
    private PinPadTypeEnum mPinPadTypeEnum;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;

    private byte[] desByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, CalcModeEnum calcMode) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.desByWorkKey(mKeyIdx, wKeyType, data, dataLen, DesKeyModeEnum.KEY_ALL, calcMode);
        }
        try {
            LogUtils.debug("data {}", ByteUtils.byteArray2HexString(data));
            if (data == null ||data.length == 0) {
                return null;
            }
            if (dataLen > data.length) {
                return null;
            }
            // Zero-pads up to whole 8-byte blocks; dataLen 13 gives 16 bytes with 3 trailing
            // zeros. A negative dataLen makes arraycopy throw, which the catch below turns into
            // null.
            byte[] sData = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0, sData, 0, dataLen);
            // The database is closed right after the lookup; only the returned record is used
            // later.
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            dbUtils.close();
            if (keyBean == null) {
                return null;
            }

            byte[] result = new byte[sData.length];
            // Starts as a failure code, so a dataLen of 0 (no chunks) or an unhandled cipher mode
            // returns null.
            int ret = -1;
            int mKeyRealIndex;
            if (wKeyType == WorkKeyTypeEnum.MACKEY) {
                mKeyRealIndex = keyBean.getTakRealIndex();
            } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
                mKeyRealIndex = keyBean.getTdkRealIndex();
            } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
                mKeyRealIndex = keyBean.getTpkRealIndex();
            } else {
                // TEK and any other work key type map to the TEK slot.
                mKeyRealIndex = keyBean.getTekRealIndex();
            }
            LogUtils.debug("realIdx {}", mKeyRealIndex);
            // The older interface takes no cipher mode, so mCipherMode is ignored and mIv is left
            // untouched on this path.
            if (!mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                // the device processes at most 512 bytes per call
                for (int k = 0; k < (sData.length + 511) / 512; k++) {
                    int subLen = 512;
                    if ((k * 512 + subLen) > sData.length) {
                        subLen = sData.length - k * 512;
                    }
                    byte[] subData = Arrays.copyOfRange(sData, k * 512, k * 512 + subLen);
                    byte[] out = new byte[subLen];
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        ret = Ddi.ddi_innerkey_encrypt(1, mKeyRealIndex, subLen, subData, out);
                    } else {
                        ret = Ddi.ddi_innerkey_decrypt(1, mKeyRealIndex, subLen, subData, out);
                    }
                    // On the first failing chunk the partly filled result is dropped, because ret
                    // stays nonzero.
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(out, 0, result, k * 512, subLen);

                }
                Ddi.ddi_innerkey_close();
                return ret == 0 ? result : null;
            }
            Ddi.ddi_innerkey_open();
            switch (mCipherMode) {
                case CBC:
                    // A local copy lets the IV advance chunk by chunk without touching the field
                    // until it is cleared below.
                    byte[] mIv = this.mIv;
                    LogUtils.debug("CBC mode, IV:{}", ByteUtils.byteArray2HexString(mIv));
                    for (int k = 0; k < (sData.length + 511) / 512; k++) {
                        int subLen = 512;
                        if ((k * 512 + subLen) > sData.length) {
                            subLen = sData.length - k * 512;
                        }
                        byte[] subData = Arrays.copyOfRange(sData, k * 512, k * 512 + subLen);
                        byte[] out = new byte[subLen];

                        if (calcMode == CalcModeEnum.ENCRYPT) {
                            ret = Ddi.ddi_innerkey_des_encrypt(1, mKeyRealIndex, 1, mIv, subData, subLen, out);
                        } else {
                            ret = Ddi.ddi_innerkey_des_decrypt(1, mKeyRealIndex,0,1, mIv, subData, subLen, out);
                        }
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(out, 0, result, k * 512, subLen);
                        if (calcMode == CalcModeEnum.ENCRYPT) {
                            // The last ciphertext block of this chunk becomes the IV for the next
                            // one, so the 512-byte chunks chain as one CBC stream. On encrypt that
                            // block is in the output; on decrypt it is in the input.
                            mIv = Arrays.copyOfRange(out, subLen - 8, subLen);
                        }else {
                            mIv = Arrays.copyOfRange(subData, subLen - 8, subLen);
                        }
                    }
                    // The IV serves a single CBC call and is cleared even when a chunk fails. Each
                    // later CBC operation needs a fresh IV set first.
                    this.mIv = null;
                    break;
                case ECB:
                    LogUtils.debug("ECB mode");
                    for (int k = 0; k < (sData.length + 511) / 512; k++) {
                        int subLen = 512;
                        if ((k * 512 + subLen) > sData.length) {
                            subLen = sData.length - k * 512;
                        }
                        byte[] subData = Arrays.copyOfRange(sData, k * 512, k * 512 + subLen);
                        byte[] out = new byte[subLen];
                        LogUtils.debug("data {}, byteLen {}", ByteUtils.byteArray2HexString(subData), subLen);
                        if (calcMode == CalcModeEnum.ENCRYPT) {
                            ret = Ddi.ddi_innerkey_des_encrypt(1, mKeyRealIndex, 0, null, subData, subLen, out);
                        } else {
                            ret = Ddi.ddi_innerkey_des_decrypt(1, mKeyRealIndex,0,0, null, subData, subLen, out);
                        }
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(out, 0, result, k * 512, subLen);
                    }
                    break;
                default:
                    break;
            }
            Ddi.ddi_innerkey_close();
            if (ret == 0) {
                LogUtils.debug("desResult {}", ByteUtils.byteArray2HexString(result));
                return result;
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    private byte[] sm4ByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, CalcModeEnum calcMode) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.sm4ByWorkKey(mKeyIdx, wKeyType, data, dataLen, calcMode);
        }
        // Software SM4 needs the newer interface; on the older one it is always unavailable.
        if (!mIsSupportNewInterface) {
            return null;
        }
        if (data == null ||data.length == 0) {
            return null;
        }
        if (dataLen > data.length) {
            return null;
        }
        // SM4 works on 16-byte blocks; dataLen 20 pads to 32. 512 is a multiple of 16, so the
        // chunks below stay block-aligned.
        byte[] sData = new byte[(dataLen + 15) / 16 * 16];
        System.arraycopy(data, 0, sData, 0, dataLen);
        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        dbUtils.close();
        if (keyBean == null) {
            return null;
        }
        byte[] result = new byte[sData.length];
        int ret = -1;
        int mKeyRealIndex;
        if (wKeyType == WorkKeyTypeEnum.MACKEY) {
            mKeyRealIndex = keyBean.getTakRealIndex();
        } else if (wKeyType == WorkKeyTypeEnum.TDKEY) {
            mKeyRealIndex = keyBean.getTdkRealIndex();
        } else if (wKeyType == WorkKeyTypeEnum.PINKEY) {
            mKeyRealIndex = keyBean.getTpkRealIndex();
        } else {
            mKeyRealIndex = keyBean.getTekRealIndex();
        }
        LogUtils.debug("readIdx {}", mKeyRealIndex);
        // Receives the output length from each chunk call; it is overwritten every time and never
        // read.
        int[] outLen = new int[1];
        Ddi.ddi_innerkey_open();
        switch (mCipherMode) {
            case CBC:
                byte[] mIv = this.mIv;
                for (int k = 0; k < (sData.length + 511) / 512; k++) {
                    int subLen = 512;
                    if ((k * 512 + subLen) > sData.length) {
                        subLen = sData.length - k * 512;
                    }
                    byte[] subData = Arrays.copyOfRange(sData, k * 512, k * 512 + subLen);
                    byte[] out = new byte[subLen];
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, mKeyRealIndex, (byte) 1, mIv, subData, subLen, out, outLen);
                    } else {
                        ret = Ddi.ddi_innerkey_nes_sm4_decrypt(1, mKeyRealIndex,0,(byte) 1, mIv, subData, subLen, out, outLen);
                    }
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(out, 0, result, k * 512, subLen);
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        // Same chaining as the DES path, but with a 16-byte block.
                        mIv = Arrays.copyOfRange(out, subLen - 16, subLen);
                    } else {
                        mIv = Arrays.copyOfRange(subData, subLen - 16, subLen);
                    }
                }
                this.mIv = null;
                break;
            // Every mode other than CBC runs as ECB, with no IV.
            default:
                for (int k = 0; k < (sData.length + 511) / 512; k++) {
                    int subLen = 512;
                    if ((k * 512 + subLen) > sData.length) {
                        subLen = sData.length - k * 512;
                    }
                    byte[] subData = Arrays.copyOfRange(sData, k * 512, k * 512 + subLen);
                    byte[] out = new byte[subLen];
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, mKeyRealIndex, (byte) 0, null, subData, subLen, out, outLen);
                    } else {
                        ret = Ddi.ddi_innerkey_nes_sm4_decrypt(1, mKeyRealIndex,0,(byte) 0, null, subData, subLen, out, outLen);
                    }
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(out, 0, result, k * 512, subLen);
                }
                break;
        }
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Picks a key mode from the current algorithm: DES and SM4 use the full key, DUKPT uses the
     * request key. Any other algorithm yields null.
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgorithmModeEnum, byte[] data) {
        switch (mAlgMode) {
            case DES:
            case SM4:
                return calcMac(mKeyIdx, macAlgorithmModeEnum, DesKeyModeEnum.KEY_ALL, data);
            case DUKPT:
                return calcMac(mKeyIdx, macAlgorithmModeEnum, DukptKeyModeEnum.REQUEST, data);
        }
        return null;
    }

    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgorithmModeEnum, DesKeyModeEnum desKeyModeEnum, byte[] data) {
        try {
            if (data == null ||data.length == 0) {
                return null;
            }
            if (mKeyIdx < 0) {
                return null;
            }
            if (desKeyModeEnum == null) {
                return null;
            }
            if (macAlgorithmModeEnum == null) {
                return null;
            }
            LogUtils.debug("getMac mKeyIdx {} dataLength {}", mKeyIdx, data.length);
            switch (macAlgorithmModeEnum) {
                case ECB:
                    switch (mAlgMode) {
                        case DES:
                            return ecb(mKeyIdx, data, desKeyModeEnum);
                        case SM4:
                            if (!mIsSupportNewInterface) {
                                return null;
                            }
                            return ecbSm4(mKeyIdx, data);
                        case DUKPT:
                            return calcMac(mKeyIdx, macAlgorithmModeEnum, DukptKeyModeEnum.REQUEST, data);
                    }
                    return null;
                case CBC:
                    switch (mAlgMode) {
                        case DES:
                            return cbc(mKeyIdx, data, desKeyModeEnum);
                        case SM4:
                            if (!mIsSupportNewInterface) {
                                return null;
                            }
                            return cbcSm4(mKeyIdx, data);
                        case DUKPT:
                            return calcMac(mKeyIdx, macAlgorithmModeEnum, DukptKeyModeEnum.REQUEST, data);
                    }
                    return null;
                case X919:
                    switch (mAlgMode) {
                        case DES:
                            return x919(mKeyIdx, data);
                        case SM4:
                            LogUtils.debug("SM4 not support x919");
                            return null;
                        case DUKPT:
                            return calcMac(mKeyIdx, macAlgorithmModeEnum, DukptKeyModeEnum.REQUEST, data);
                    }
                    return null;
                // MAC9606 has no DUKPT branch, so under DUKPT it falls through to null.
                case MAC9606:
                    switch (mAlgMode) {
                        case DES:
                            return mac9606(mKeyIdx, data, desKeyModeEnum);
                        case SM4:
                            return mac9606Sm4(mKeyIdx, data);
                    }
                    return null;
            }
            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgorithmModeEnum, DukptKeyModeEnum dukptKeyModeEnum, byte[] data) {
        if (!mIsSupportNewInterface) {
            return null;
        }
        // Only indexes 0 to 19 are accepted. Empty data is not rejected here, unlike in the other
        // calcMac.
        if (mKeyIdx > 19 || data == null || mKeyIdx < 0 || macAlgorithmModeEnum == null || dukptKeyModeEnum == null) {
            return null;
        }
        byte mode = 0x00;
        byte alg = 0x00;
        byte idx;
        int keyIdx;
        // indexes 0-9 belong to group 0, 10-19 to group 1
        if (mKeyIdx < 10) {
            idx = 0x00;
            keyIdx = mKeyIdx;
        } else {
            idx = 0x01;
            keyIdx = mKeyIdx - 10;
        }
        // The AES DUKPT path takes the original 0-19 index rather than the group/slot pair, and it
        // needs a key generation type set beforehand.
        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES){
            if(dukptAESGenerateKeyTypeEnum!=null){
                return DukptUtils.dukptCalculateMac(mKeyIdx,dukptKeyModeEnum,data,macAlgorithmModeEnum,dukptAESGenerateKeyTypeEnum);
            }else {
                LogUtils.debug("dukptAESGenerateKeyTypeEnum is null");
                return null;
            }
        }
        // MAC9606 and any other mode fall back to the ECB code 0x03.
        switch (macAlgorithmModeEnum) {
            case ECB:
                alg = 0x03;
                break;
            case CBC:
                alg = 0x04;
                break;
            case X919:
                alg = 0x05;
                break;
            default:
                alg = 0x03;
                break;
        }
        switch (dukptKeyModeEnum) {
            case REQUEST:
                mode = 0x00;
                break;
            case RESPONSE:
                mode = 0x01;
                break;
            default:
                mode = 0x00;
                break;

        }
        // The device writes a fixed 8-byte MAC.
        byte[] macResult = new byte[8];
        Ddi.ddi_dukpt_open();
        LogUtils.debug("alg {},mode {}", alg, mode);
        int ret = Ddi.ddi_dukpt_get_mac(idx, keyIdx, alg, mode,data, data.length,macResult);
        Ddi.ddi_dukpt_close();
        if (ret == 0) {
            return macResult;
        } else {
            return null;
        }

    }

    /**
     * An external pin pad gets the current algorithm and handles it itself. Internally only DES
     * and SM4 are served, and DUKPT returns null.
     */
    @Override
    public byte[] encryptByMKey(int mKeyIdx, byte[] data, int dataLen) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.calcByMasterKey(mKeyIdx, data, dataLen, mAlgMode, CalcModeEnum.ENCRYPT);
        }
        switch (mAlgMode) {
            case DES:
                return desByMKey(mKeyIdx, data, dataLen);
            case SM4:
                return sm4ByMKey(mKeyIdx, data, dataLen);
            default:
                break;
        }
        return null;
    }

    private byte[] desByMKey(int mKeyIdx, byte[] data, int dataLen) {
        try {
            if (data == null ||data.length == 0) {
                return null;
            }
            if (dataLen > data.length) {
                return null;
            }
            byte[] sData = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0, sData, 0, dataLen);
            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            KeyBean keyBean = null;
            DBUtils dbUtils = new DBUtils();
            keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            // With no database record, the newer interface can still find a master key already
            // present in the device at this index. If found, a record is added whose real index
            // equals the logical index and whose TMS flag is 0, and encryption goes on.
            if (keyBean == null) {
                if (!mIsSupportNewInterface) {
                    dbUtils.close();
                    return null;
                }
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                Ddi.ddi_innerkey_close();
                if (ret == 0) {
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                    keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                    dbUtils.addKey(keyBean);
                    dbUtils.close();
                } else {
                    return null;
                }
            }
            // The TMS flag selects the key type argument (1 or 0) for every device call below.
            boolean isTmskey = keyBean.getIsTmsKey() == 1;
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", keyBean.getmKeyRealIndex());
            byte[] result = new byte[sData.length];
            int ret = -1;
            if (!mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                for (int k = 0; k < (sData.length + 511) / 512; k++) {
                    int subLen = 512;
                    if ((k * 512 + subLen) > sData.length) {
                        subLen = sData.length - k * 512;
                    }
                    byte[] subData = Arrays.copyOfRange(sData, k * 512, k * 512 + subLen);
                    byte[] out = new byte[subLen];
                    ret = Ddi.ddi_innerkey_encrypt(isTmskey ? 1 : 0, keyBean.getmKeyRealIndex(), subLen, subData, out);
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(out, 0, result, k * 512, subLen);
                }
                Ddi.ddi_innerkey_close();
            } else {
                Ddi.ddi_innerkey_open();
                switch (mCipherMode) {
                    case CBC:
                        byte[] mIv = this.mIv;
                        for (int k = 0; k < (sData.length + 511) / 512; k++) {
                            int subLen = 512;
                            if ((k * 512 + subLen) > sData.length) {
                                subLen = sData.length - k * 512;
                            }
                            byte[] subData = Arrays.copyOfRange(sData, k * 512, k * 512 + subLen);
                            byte[] out = new byte[subLen];
                            ret = Ddi.ddi_innerkey_des_encrypt(isTmskey ? 1 : 0, keyBean.getmKeyRealIndex(), 1, mIv, subData, subLen, out);
                            if (ret != 0) {
                                break;
                            }
                            System.arraycopy(out, 0, result, k * 512, subLen);
                            // Encrypt-only chaining: the next IV is the last 8 bytes of this
                            // chunk's ciphertext.
                            mIv = Arrays.copyOfRange(out, subLen - 8, subLen);
                        }
                        this.mIv = null;
                        break;
                    // Any cipher mode other than CBC encrypts as ECB.
                    default:
                        for (int k = 0; k < (sData.length + 511) / 512; k++) {
                            int subLen = 512;
                            if ((k * 512 + subLen) > sData.length) {
                                subLen = sData.length - k * 512;
                            }
                            byte[] subData = Arrays.copyOfRange(sData, k * 512, k * 512 + subLen);
                            byte[] out = new byte[subLen];
                            ret = Ddi.ddi_innerkey_des_encrypt(isTmskey ? 1 : 0, keyBean.getmKeyRealIndex(), 0, null, subData, subLen, out);
                            if (ret != 0) {
                                break;
                            }
                            System.arraycopy(out, 0, result, k * 512, subLen);
                        }
                        break;
                }
                Ddi.ddi_innerkey_close();
            }
            return ret == 0 ? result : null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }
}
