package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrHkey;
import java.util.Arrays;

/**
 * 密码键盘类
 */
class PinPadImpl implements PinPad {

    private boolean mIsSupportNewInterface = false; //标识是否支持新接口
    private ImportMkey mImportMkey;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;//算法模式，默认DES
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;//加密模式，默认ECB
    private PinPadTypeEnum mPinPadTypeEnum;
    private ExternalPinPad mExternalPinPad;
    private byte[] mIv;     //初始向量

    @Override
    public int writeMkeyBySecretData(int mKeyIdx, AlgorithmModeEnum algMode, int dataType, int areaX, int idx, byte[] data, int dataLen) {
        int[] dev = new int[1];
        // If the device cannot be opened, -1 is returned before anything is loaded.
        int openDev = Ddi.ddi_pinpad_opendevice(0, dev);
        if (openDev != 0) {
            return -1;
        }
        int result;
        int algtype;
        // DES maps to device value 0 and SM4 to 3. Any other mode falls back to 0.
        switch (algMode) {
            case DES:
                algtype = 0;
                break;
            case SM4:
                algtype = 3;
                break;
            default:
                algtype = 0;
                break;
        }
        result = Ddi.ddi_pinpad_loadmkdata(dev[0], dataType, (byte) algtype, mKeyIdx, areaX, idx, dataLen, data);
        Ddi.ddi_pinpad_closedevice(0, dev);
        // Negative device codes collapse to -1, and zero or positive results pass through
        // unchanged.
        if (result < 0) {
            return -1;
        }
        return result;
    }

    @Override
    public int loadKeyByCom(int port, int timeout) {
        if (port < 0 || timeout < 0) {
            return -2;
        }
        int result;
        try {
            mImportMkey = new ImportMkey(mAlgMode == AlgorithmModeEnum.SM4);
            result = mImportMkey.byCom(0, timeout);
            // Maps import results to API codes: 0 stays 0, -2 becomes -3, -3 becomes -7004, and
            // everything else becomes -1.
            if (result == 0) {
                return 0;
            } else if (result == -2) {
                return -3;
            } else if (result == -3) {
                return -7004;
            }else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | java.lang.UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public void cancelLoadKey() {
        if (mImportMkey != null) {
            mImportMkey.cancel();
            mImportMkey = null;
        }
    }

    @Override
    public int writeWKey(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] keyData, int keyDataLen) {
        try {
            if (keyData == null || keyData.length <= 0 || mKeyIdx < 0) {
                return -2;
            }
            // Key data must be whole 8-byte blocks, at least one block, and must not exceed the
            // array. For example, 16 passes, while 12 or 0 give -7008.
            if (keyDataLen < 8 || (keyDataLen % 8) > 0 || keyDataLen > keyData.length) {
                return -7008;
            }

            if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }
            LogUtils.debug("writeWKey keyDataLen {},keyType {}", keyDataLen, keyType);
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // Only the first keyDataLen bytes go to the external pin pad.
                int result = mExternalPinPad.writeWorkKey(mKeyIdx, keyType, Arrays.copyOf(keyData, keyDataLen), mAlgMode);
                LogUtils.debug("writeWorkKey mKeyIdx = {}; result = {} ", mKeyIdx, result);
                return result;
            }
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            // A master key can exist in the device without a database row. With the new interface
            // the device is checked, and a row is created so later lookups by index succeed.
            if (keyBean == null) {
                if (!mIsSupportNewInterface) {  //不支持新接口
                    dbUtils.close();
                    return -7001;
                } else {    //支持新接口,则检查底层是否存在该主密钥
                    Ddi.ddi_innerkey_open();
                    int ret = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                    Ddi.ddi_innerkey_close();
                    if (ret != 0) {
                        dbUtils.close();
                        return -7001;
                    } else {
                        LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                        keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                        dbUtils.addKey(keyBean);
                    }
                }
            }
            LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", mKeyIdx, keyBean.getmKeyRealIndex());

            if (!mIsSupportNewInterface) {  //判断是否新旧接口，旧接口走这里
                // The old interface has no SM4 path, so SM4 always fails here.
                if (mAlgMode == AlgorithmModeEnum.SM4) {
                    dbUtils.close();
                    return -1;
                }
                byte[] newtmp;
                newtmp = new byte[keyDataLen];
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_decrypt(keyBean.getIsTmsKey() == 1 ? (byte) 1 : (byte) 0, keyBean.getmKeyRealIndex(), keyDataLen, keyData, newtmp);
                if (ret == 0) {
                    int realwKeyIdx;
                    byte keyLength;
                    if (keyDataLen == 8) {
                        keyLength = 0;
                    } else {
                        keyLength = 1;
                    }
                    // The legacy path derives the base slot through PinPadUtils.getRealIndex and
                    // then adds the same per-type offsets as the new path.
                    realwKeyIdx = PinPadUtils.getRealIndex(1, keyLength, mKeyIdx * 4);
                    if (keyType == WorkKeyTypeEnum.MACKEY) {
                        realwKeyIdx = realwKeyIdx + 0;
                        keyBean.setTakRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tak,idx {}", realwKeyIdx);
                    } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                        realwKeyIdx = realwKeyIdx + 1;
                        keyBean.setTpkRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tpk,idx {}", realwKeyIdx);
                    } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                        realwKeyIdx = realwKeyIdx + 2;
                        keyBean.setTdkRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tdk,idx {}", realwKeyIdx);
                    } else {
                        realwKeyIdx = realwKeyIdx + 3;
                        keyBean.setTekRealIndex(realwKeyIdx);
                        LogUtils.debug("wKey is tek,idx {}", realwKeyIdx);
                    }
                    LogUtils.debug("loadWKey realwKeyIdx {}", realwKeyIdx);
                    // A TMS master key gets the decrypted key value injected. Any other key uses
                    // the tkey inject call, which does not take newtmp.
                    if (keyBean.getIsTmsKey() == 1) {
                        ret = Ddi.ddi_innerkey_inject(1, realwKeyIdx, newtmp);

                    } else {
                        ret = Ddi.ddi_innerkey_ioctl_tkey_inject(1, realwKeyIdx);
                    }
                    // The database record is written only after the device accepted the key, so
                    // the stored slot indexes never point at a slot that failed to load.
                    if (ret == 0) {
                        dbUtils.addKey(keyBean);
                    }
                }
                Ddi.ddi_innerkey_close();
                dbUtils.close();
                // If the decrypt failed, ret still holds its non-zero code, and the method reports
                // -1 without touching the database.
                if (ret == 0) {
                    return 0;
                } else {
                    return -1;
                }
            } else {    //支持新接口，新接口走这里

                Ddi.ddi_innerkey_open();
                // Each master key owns four consecutive work-key slots: MAC +0, PIN +1, TD +2, any
                // other type +3. For example, mKeyIdx 5 with PINKEY gives slot 21.
                int realwKeyIdx = mKeyIdx * 4;
                if (keyType == WorkKeyTypeEnum.MACKEY) {
                    realwKeyIdx = realwKeyIdx + 0;
                    keyBean.setTakRealIndex(realwKeyIdx);
                    LogUtils.debug("wKey is tak,idx {}", realwKeyIdx);
                } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                    realwKeyIdx = realwKeyIdx + 1;
                    keyBean.setTpkRealIndex(realwKeyIdx);
                    LogUtils.debug("wKey is tpk,idx {}", realwKeyIdx);
                } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                    realwKeyIdx = realwKeyIdx + 2;
                    keyBean.setTdkRealIndex(realwKeyIdx);
                    LogUtils.debug("wKey is tdk,idx {}", realwKeyIdx);
                } else {
                    realwKeyIdx = realwKeyIdx + 3;
                    keyBean.setTekRealIndex(realwKeyIdx);
                    LogUtils.debug("wKey is tek,idx {}", realwKeyIdx);
                }
                byte[] checkValue = new byte[16];
                // The check value is only logged, and a 16-byte buffer is reserved for it.
                int ret = Ddi.ddi_innerkey_update_wk(getAlgrithmValue(mAlgMode, keyDataLen),keyBean.getmKeyRealIndex(), realwKeyIdx, getCipherValue(mCipherMode), mIv, keyData, keyDataLen, checkValue, checkValue.length);
                // The IV is consumed by this one call, so a later call falls back to a null IV
                // unless a new one is set.
                mIv = null;
                LogUtils.debug("checkValue:{}", ByteUtils.byteArray2HexString(checkValue));
                Ddi.ddi_innerkey_close();
                if (ret == 0) {
                    dbUtils.addKey(keyBean);
                    dbUtils.close();
                    return ret;
                } else {
                    dbUtils.close();
                    return -1;
                }
            }
        } catch (Exception | NoSuchMethodError | java.lang.UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    @Override
    public int writeWKeyByKek(int kekIdx, byte[] keyData, int keyDataLen, int tmkIndex, WorkKeyTypeEnum keyType, DecryptKeyAlgorithmEnum algorithmEnum) {
        try {
            if (keyData == null || keyData.length <= 0 || tmkIndex < 0 || kekIdx < 0) {
                return -2;
            }
            if (keyDataLen < 8 || (keyDataLen % 8) > 0 || keyDataLen > keyData.length) {
                return -7008;
            }
            //主密钥索引需在范围内，且不能与kekIdx相同
            if (tmkIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || kekIdx == tmkIndex) {
                return -7002;
            }
            LogUtils.debug("writeWKeyByKek, kekIdx:{} keyDataLen:{} tmkIndex:{} keyType:{} algorithmEnum:{}",
                    kekIdx, keyDataLen, tmkIndex, keyType, algorithmEnum);

            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(tmkIndex);
            if (keyBean == null) {
                if (!mIsSupportNewInterface) {  //不支持新接口
                    dbUtils.close();
                    return -7001;
                } else {    //支持新接口,则检查底层是否存在该主密钥
                    Ddi.ddi_innerkey_open();
                    int ret = Ddi.ddi_innerkey_ioctl_key_check(0, tmkIndex);
                    Ddi.ddi_innerkey_close();
                    if (ret != 0) {
                        dbUtils.close();
                        return -7001;
                    } else {
                        LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", tmkIndex);
                        keyBean = new KeyBean(tmkIndex, tmkIndex, 0);
                        dbUtils.addKey(keyBean);
                    }
                }
            }
            LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", tmkIndex, keyBean.getmKeyRealIndex());
            // Loading by KEK requires the new interface; the old one always returns -1 here.
            if (!mIsSupportNewInterface) {  //不支持新接口
                LogUtils.error("不支持新接口");
                dbUtils.close();
                return -1;
            } else {    //支持新接口，新接口走这里
                int realwKeyIdx = tmkIndex * 4 ;
                if (keyType == WorkKeyTypeEnum.MACKEY) {
                    realwKeyIdx = realwKeyIdx + 0;
                    keyBean.setTakRealIndex(realwKeyIdx);
                    LogUtils.debug("wKey is tak,idx {}", realwKeyIdx);
                } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                    realwKeyIdx = realwKeyIdx + 1;
                    keyBean.setTpkRealIndex(realwKeyIdx);
                    LogUtils.debug("wKey is tpk,idx {}", realwKeyIdx);
                } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                    realwKeyIdx = realwKeyIdx + 2;
                    keyBean.setTdkRealIndex(realwKeyIdx);
                    LogUtils.debug("wKey is tdk,idx {}", realwKeyIdx);
                } else {
                    realwKeyIdx = realwKeyIdx + 3;
                    keyBean.setTekRealIndex(realwKeyIdx);
                    LogUtils.debug("wKey is tek,idx {}", realwKeyIdx);
                }
                int ret = NetsKeyUtil.writeWKeyByKek(kekIdx, keyData, keyDataLen, realwKeyIdx, algorithmEnum);
                if (ret == 0) {
                    dbUtils.addKey(keyBean);
                    dbUtils.close();
                    return ret;
                } else {
                    dbUtils.close();
                    return -1;
                }
            }
        } catch (Exception | NoSuchMethodError | java.lang.UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;

        }
    }


    @Override
    public byte[] calcWKeyKCV(int mKeyIdx, WorkKeyTypeEnum workKeyTypeEnum) {
        if (mKeyIdx < 0 || workKeyTypeEnum == null) {
            return null;
        }
        try {
            if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return null;
            }
            byte[] kcvs = new byte[16];
            kcvs = calcByWKey(mKeyIdx, workKeyTypeEnum, kcvs, kcvs.length, CalcModeEnum.ENCRYPT);
            // The KCV is the first 4 bytes of 16 zero bytes encrypted with the work key under the
            // current algorithm mode. A failed calculation returns null.
            if (kcvs != null)
                kcvs = Arrays.copyOfRange(kcvs, 0, 4);
            return kcvs;
        } catch (Exception | NoSuchMethodError | java.lang.UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] calcByWKey(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] data, int dataLen, CalcModeEnum calcMode) {
        LogUtils.debug("algMode {}", mAlgMode);
        // The result depends on the instance's current algorithm mode. A mode other than DES or
        // SM4 gives null.
        switch (mAlgMode) {
            case DES:
                return desByWKey(mKeyIdx, keyType, data, dataLen, calcMode);
            case SM4:
                return sm4ByWKey(mKeyIdx, keyType, data, dataLen, calcMode);
            default:
                return null;
        }
    }

    @Override
    public byte[] calcByAuk(int aukIdx, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum calcMode) {
        //参数判断
        if (aukIdx > 9 || data == null || data.length < dataLen || dataLen <= 0 || keyMode == null || calcMode == null) {
            return null;
        }
        //注意：值传递，改变不影响原数组
        byte[] fixData = new byte[(dataLen + 7) / 8 * 8];
        System.arraycopy(data, 0, fixData, 0, dataLen);
        //接口的calcModeInt与上层不一致
        int calcModeInt;
        switch (calcMode) {
            case ENCRYPT:
                calcModeInt = 1;
                break;
            case DECRYPT:
                calcModeInt = 0;
                break;
            default:
                calcModeInt = 0;
                break;
        }
        int algModeInt;
        // Only DES (0) and SM4 (3) are accepted; any other mode returns null before the device is
        // opened.
        switch (mAlgMode) {
            case DES:
                algModeInt = 0;
                break;
            case SM4:
                algModeInt = 3;
                break;
            default:
                return null;
        }

        //密钥使用部分
        int keyModeInt;
        // KEY_FIRST maps to 0, KEY_LAST to 1, and any other mode to 2.
        switch (keyMode) {
            case KEY_FIRST:
                keyModeInt = 0;
                break;
            case KEY_LAST:
                keyModeInt = 1;
                break;
            default:
                keyModeInt = 2;
                break;
        }

        int result = -1;
        byte[] desResult = new byte[fixData.length];

        Ddi.ddi_innerkey_open();
        // CBC goes to the device in one call with mIv, so the chain covers the whole buffer. Other
        // modes are sent in independent segments with cipher value 0 and no IV.
        switch (mCipherMode) {
            case CBC:
                result = Ddi.ddi_auk_data_process((byte) calcModeInt, (byte) algModeInt, (byte) aukIdx, keyModeInt, getCipherValue(mCipherMode), mIv, fixData, fixData.length, desResult);
                // Same one-shot IV rule as in writeWKey.
                mIv = null;
                break;
            default:
                byte[] tmp;
                byte[] tmpResult;
                // Data is split into segments of at most 512 bytes. For 1040 bytes that is
                // (1040+511)/512 = 3 segments of 512, 512 and 16 bytes. Each segment's result
                // lands at the same offset in desResult.
                for (int i = 0; i < (fixData.length + 511) / 512; i++) {
                    int byteLen = i * 512 + 512 > fixData.length ? fixData.length - i * 512 : 512;  //实际算法数据的有效长度
                    tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);    //算法输入数据，做分段处理
                    tmpResult = new byte[byteLen];  //算法结果
                    result = Ddi.ddi_auk_data_process((byte) calcModeInt, (byte) algModeInt, (byte) aukIdx, keyModeInt, (byte) 0, null, tmp, tmp.length, tmpResult);
                    //算法执行异常，中断处理
                    if (result != 0) {
                        break;
                    }
                    System.arraycopy(tmpResult, 0, desResult, i * 512, tmpResult.length);
                }
                break;
        }
        Ddi.ddi_innerkey_close();

        if (result == 0) {
            return desResult;
        } else {
            return null;
        }
    }

    @Override
    public byte[] desByWKey(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum calcMode) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.desByWorkKey(mKeyIdx, keyType, data, dataLen, keyMode, calcMode);
        }
        //使用整个密钥时调用另一个接口
        if (keyMode == DesKeyModeEnum.KEY_ALL) {
            return desByWKey(mKeyIdx, keyType, data, dataLen, calcMode);
        }
        //参数判断
        if (data == null || data.length == 0 || mKeyIdx < 0 || keyMode == null || calcMode == null) {
            return null;
        }
        if (dataLen > data.length) {
            return null;
        }

        //注意：值传递，改变不影响原数组
        byte[] fixData = new byte[(dataLen + 7) / 8 * 8];
        System.arraycopy(data, 0, fixData, 0, dataLen);

        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        // The database is only read here, so it is closed before the device work starts.
        dbUtils.close();
        if (keyBean == null) {
            return null;
        }

        byte[] desResult = new byte[fixData.length];

        //数据加密
        int realwKeyIdx;
        if (keyType == WorkKeyTypeEnum.MACKEY) {
            realwKeyIdx = keyBean.getTakRealIndex();
        } else if (keyType == WorkKeyTypeEnum.TDKEY) {
            realwKeyIdx = keyBean.getTdkRealIndex();
        } else if (keyType == WorkKeyTypeEnum.PINKEY) {
            realwKeyIdx = keyBean.getTpkRealIndex();
        } else {
            realwKeyIdx = keyBean.getTekRealIndex();
        }

        LogUtils.debug("realIdx {}", realwKeyIdx);

        int result = -1;
        byte[] tmp;
        Ddi.ddi_innerkey_open();
        // Same 512-byte segmentation as calcByAuk. Because 512 is a multiple of 8, every segment
        // except possibly the last is whole 8-byte blocks, and the padded buffer makes the last
        // one whole too.
        for (int i = 0; i < (fixData.length + 511) / 512; i++) {
            int byteLen = i * 512 + 512 > fixData.length ? fixData.length - i * 512 : 512;  //实际算法数据的有效长度
            tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);    //算法输入数据，做分段处理

            StrHkey strHkey = new StrHkey();
            strHkey.setIndata(tmp);
            strHkey.setLen(byteLen);
            // KEY_FIRST selects half 0, and any other mode selects half 1. Area 1 is the same
            // value the legacy inject calls use.
            strHkey.setHalf(keyMode == DesKeyModeEnum.KEY_FIRST ? 0 : 1);
            strHkey.setArea(1);
            strHkey.setIndex(realwKeyIdx);

            if (calcMode == CalcModeEnum.ENCRYPT) {
                result = Ddi.ddi_innerkey_ioctl_hkey_encrypt(strHkey);
            } else {
                result = Ddi.ddi_innerkey_ioctl_hkey_decrypt(strHkey);
            }

            // Stops on the first device error, so null is returned rather than a partly filled
            // result.
            if (result != 0) {
                break;
            }

            System.arraycopy(strHkey.getOutdata(), 0, desResult, i * 512, byteLen);
        }
        Ddi.ddi_innerkey_close();

        if (result == 0) {
            return desResult;
        } else {
            return null;
        }
    }
}
