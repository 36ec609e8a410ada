package com.dorvovan.oaf.apiv3.device.pinpad;

import android.content.Context;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.device.beeper.SoundManager;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;

/**
 * Routes key operations to the external pin pad when the type is EXTERNAL, and otherwise to the
 * internal module through Ddi, recording each stored key in the DB. Return codes: 0 success, -2
 * bad argument, -7002 index out of range or indexes equal, -7008 bad length, -7001 unknown
 * decrypting key, -5 not supported on the external pin pad, -1 any other failure.
 */
class PinPadImpl implements PinPad {

    interface OnInputPinListener {
        void onInputResult(int result);
        void onSendKey(byte key);
    }

    private Context mContext;
    private PinPadTypeEnum mPinPadTypeEnum;
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardClearModeEnum mClearMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private OnInputPinListener mOnInputPinListener;
    private PinKeyboardViewModeEnum mViewMode;
    private OnPinPadInputListener mExOnInputPinListener;
    private boolean mIsHaveSetPinpadLayout;
    private SoundManager mSoundManager;
    private Timer mTimer;
    private ExternalPinPad mExternalPinPad;
    private PinControl mPinControl = null;
    private boolean mIsSupportNewInterface = false;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private CommInterface mCommInterface = null;
    /**
     * IV used by cipher calls. Every method that reads it sets it back to null afterwards.
     */
    private byte[] mIv;
    private AutoIncreaseBuffer mBuffer;
    private int mKeyComponentLen = 32;
    private int mKeyIndex = 0;
    private ImportMkey mImportMkey;
    private OnSignatureListener mOnSignatureListener;

    PinPadImpl(Context context) {
        mContext = context;
        mIsSupportNewInterface = PinPadUtils.isSupportNewInterface();
        LogUtils.debug("{}",mIsSupportNewInterface ? "supportNewInterface":"not supportNewInterface");
        LogUtils.debug("max mKey idx {}",PinPadUtils.MKEY_EXTERNAL_MAX_INDEX );
        // Defaults to the internal pin pad. mExternalPinPad stays null until initPinPad(EXTERNAL)
        // or initExternalPinPadComm runs.
        mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;
    }

    @Override
    public int initPinPad(PinPadTypeEnum ppType) {
        if (null == ppType){
            return -2;
        }
        mIsHaveSetPinpadLayout = false;
        mKeyboardMode = PinKeyboardModeEnum.RANDOM;
        mClearMode = PinKeyboardClearModeEnum.CLEAR;
        mMaskMode = PinKeyboardPinMaskModeEnum.INVISIBLE;
        mPinPadTypeEnum = ppType;
        // An external pin pad is created only if none exists, so one already built by
        // initExternalPinPadComm keeps its channel. A stored comm interface is used if present.
        if(ppType == PinPadTypeEnum.EXTERNAL && mExternalPinPad ==null){
            if(null != mCommInterface){
               mExternalPinPad = new ExternalPinPad(mCommInterface);
            }else{
                mExternalPinPad = new ExternalPinPad();
            }
        }
        return 0;
    }

    @Override
    public int initExternalPinPadComm(CommInterface commInterface) {
        if(null != commInterface){
            mExternalPinPad = new ExternalPinPad(commInterface);
        }else{
            mExternalPinPad = new ExternalPinPad();
        }
        // Remembered so that a later initPinPad(EXTERNAL), which builds a pin pad only when none
        // exists, would use this channel. The serial overload does not change this field.
        mCommInterface = commInterface;
        return 0;
    }

    @Override
    public int initExternalPinPadComm(int comNo, SerialCfgEntity serialCfg) {
        mExternalPinPad = new ExternalPinPad(comNo,serialCfg);
        return 0;
    }

    /**
     * get algrithmValue 算法获取
     */
    private byte getAlgrithmValue(AlgorithmModeEnum alg, int keyDataLen){
        // Maps the algorithm and key length to the module's algorithm byte. For DES, 8 bytes gives
        // 0x00, 16 bytes gives 0x01 and any other length (for example 24) gives 0x02. SM4 always
        // gives 0x03, whatever the length. Any other algorithm gives 0x00.
        byte algrithmValue = 0x00;
        switch (alg) {
            case DES:
                if(keyDataLen == 8){
                    algrithmValue = 0x00;
                }else if(keyDataLen ==16){
                    algrithmValue = 0x01;
                }else{
                    algrithmValue = 0x02;
                }
                break;
            case SM4:
                algrithmValue = 0x03;
                break;
            default:
                break;
        }
        return algrithmValue;
    }

    /**
     * get cipherValue 加解密模式获取
     */
    private byte getCipherValue(CipherModeEnum mode){
        // Any mode other than ECB or CBC falls back to the ECB code 0x00.
        switch (mode){
            case ECB:
                return 0x00;
            case CBC:
                return 0x01;
            default:
                return 0x00;
        }
    }

    /**
     * write master key
     *
     * @param mKeyIdx: key index
     * @param keyData: key data
     * @param keyDataLen: length of key data
     * @return result
     * ret = 0 write master key successful
     * ret <0 error code
     */
    @Override
    public int writeMKey(int mKeyIdx, byte[] keyData, int keyDataLen) {
        // Checks run in a fixed order: bad arguments (-2), then an index out of range (-7002),
        // then a bad length (-7008). The length must be a multiple of 8, at least 8 and no more
        // than keyData.length. For example, 16 passes, while 12 or 4 returns -7008.
        if(null == keyData || keyData.length<=0||mKeyIdx<0||keyDataLen<0){
            return -2;
        }else if(mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX){
            return -7002;
        }else if(keyDataLen > keyData.length||keyDataLen < 8||keyDataLen%8 > 0){
            return -7008;
        }
        if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
            // Only the first keyDataLen bytes are sent to the external pin pad.
            int ret = mExternalPinPad.writeMasterKey(mKeyIdx,Arrays.copyOf(keyData, keyDataLen));
            LogUtils.debug("writeMasterKey mKeyIdx = {} result = {}",mKeyIdx,ret);
            return ret;
        }
        try {
            if (!mIsSupportNewInterface) {
                // The old interface has no SM4 support, so it fails with -1.
                if (mAlgMode == AlgorithmModeEnum.SM4) {
                    return -1;
                }
                // The old interface packs the key size into the real slot index: 8-byte keys use
                // flag 0, and 16- or 24-byte keys use flag 1. The DB keeps the logical-to-real
                // mapping so later decrypt calls can find the slot.
                int mKeyLength = keyDataLen == 8?0:1;
                int ddiRet = Ddi.ddi_innerkey_open();
                if (ddiRet != 0){
                    LogUtils.debug("ddi_innerkey_open {}",ddiRet);
                    return -1;
                }
                LogUtils.debug("writeMKey mKeyIdx {} mKeyRealIdx {}",mKeyIdx,PinPadUtils.getRealIndex(0, mKeyLength, mKeyIdx));
                ddiRet = Ddi.ddi_innerkey_inject(0, PinPadUtils.getRealIndex(0, mKeyLength, mKeyIdx), keyData);
                // The module is closed before the result is checked, so it is closed on both
                // success and failure once it has opened.
                Ddi.ddi_innerkey_close();
                if (ddiRet == 0) {
                    DBUtils dbUtils = new DBUtils();
                    dbUtils.addKey(new KeyBean(mKeyIdx,
                            PinPadUtils.getRealIndex(0, mKeyLength, mKeyIdx),
                            0));
                    dbUtils.close();
                    return 0;
                }

            } else {
                int ddiRet = Ddi.ddi_innerkey_open();
                if (ddiRet != 0){
                    LogUtils.debug("ddi_innerkey_open {}",ddiRet);
                    return -1;
                }
                // On the new interface, the logical index is used directly as the real slot, and
                // the algorithm byte carries the key size.
                ddiRet = Ddi.ddi_innerkey_update_mk(getAlgrithmValue(mAlgMode,keyDataLen), mKeyIdx, keyData, keyDataLen);
                Ddi.ddi_innerkey_close();
                if (ddiRet == 0) {
                    DBUtils dbUtils = new DBUtils();
                    dbUtils.addKey(new KeyBean(mKeyIdx,
                            mKeyIdx,
                            0));
                    dbUtils.close();
                    return 0;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * write master key encrypted by another master key
     * @param mKeyIdx: key index
     * @param keyData: cipher key data
     * @param keyDataLen: length of key data
     * @param decMKeyIdx: index of the key that decrypts keyData
     * @return result
     * ret = 0 write master key successful
     * ret <0 error code
     */
    @Override
    public int writeMKey(int mKeyIdx, byte[] keyData, int keyDataLen, int decMKeyIdx) {
        try{
            if(null == keyData || keyData.length<=0||mKeyIdx<0||decMKeyIdx<0){
                return -2;
            }else if(mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || decMKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX ){
                return -7002;
            }else if(keyDataLen < 8||keyDataLen%8 > 0|| keyDataLen > keyData.length){
                return -7008;
            }
            LogUtils.debug("writeMKey cipher keyDataLen {}", keyDataLen);
            if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
                byte[] b2 = Arrays.copyOf(keyData, keyDataLen);
                return mExternalPinPad.writeMasterKey(mKeyIdx,b2,decMKeyIdx,mAlgMode);
            }
            DBUtils dbUtils = new DBUtils();
            // The key that decrypts keyData must be known. The DB is checked first. On the new
            // interface, a key found only in the module is added to the DB with its logical index
            // as its real index, so later lookups skip the module check.
            KeyBean keyBean = dbUtils.queryBymKeyIndex(decMKeyIdx);
            if (keyBean == null) {
                if (!mIsSupportNewInterface) {
                    dbUtils.close();
                    return -7001;
                }
                Ddi.ddi_innerkey_open();
                int ddiRet2 = Ddi.ddi_innerkey_ioctl_key_check(0,decMKeyIdx);
                Ddi.ddi_innerkey_close();
                if (ddiRet2 != 0){
                    dbUtils.close();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库",decMKeyIdx);
                keyBean = new KeyBean(decMKeyIdx,decMKeyIdx,0);
                dbUtils.addKey(keyBean);
            }
            // The old interface rejects SM4 here with -1.
            if (!mIsSupportNewInterface) {
                if(mAlgMode == AlgorithmModeEnum.SM4){
                    return -1;
                }
                byte [] tmpKey = new byte[keyDataLen];
                int keyLength = keyDataLen == 8?0:1;
                int ddiRet = -1;
                LogUtils.debug("writeMKey decMKeyIdx {} decMKeyRealIdx {}",decMKeyIdx,keyBean.getmKeyRealIndex());
                Ddi.ddi_innerkey_open();
                // A decrypting key marked as a TMS key (isTmsKey == 1) selects key area 1, and any
                // other key selects area 0. The new key is injected only if decryption succeeded.
                ddiRet = Ddi.ddi_innerkey_decrypt(keyBean.getIsTmsKey() != 1 ? 0 : 1,
                        keyBean.getmKeyRealIndex(), keyDataLen, keyData, tmpKey);
                if (ddiRet == 0) {
                    LogUtils.debug("writeMKey mKeyRealIdx {}",PinPadUtils.getRealIndex(0, keyLength, mKeyIdx));
                    ddiRet = Ddi.ddi_innerkey_ioctl_tkey_inject(0, PinPadUtils.getRealIndex(0, keyLength, mKeyIdx));
                    if (ddiRet == 0) {
                        dbUtils.addKey(new KeyBean(mKeyIdx,
                                PinPadUtils.getRealIndex(0, keyLength, mKeyIdx),
                                0));
                    }
                }
                Ddi.ddi_innerkey_close();
                dbUtils.close();
                return ddiRet == 0 ? 0 : -1;
            } else {
                // On the new interface, one call decrypts the key and stores it under mKeyIdx.
                // plain receives the call's output buffer, and the result is recorded in the DB
                // only on success.
                byte[] plain = new byte[keyDataLen];//解密后的密钥数据
                int[] len = new int[1];
                int ddiRet = -1;
                Ddi.ddi_innerkey_open();
                switch (mAlgMode){
                    case DES:
                        ddiRet = Ddi.ddi_innerkey_des_decrypt(0,keyBean.getmKeyRealIndex(),
                                mKeyIdx,getCipherValue(mCipherMode),mIv,keyData,keyDataLen,plain);
                        // mIv applies to one call only, so it is cleared whether or not decryption
                        // succeeded.
                        mIv = null;
                        break;
                    case SM4:
                        ddiRet = Ddi.ddi_innerkey_nes_sm4_decrypt(0,keyBean.getmKeyRealIndex(),
                                mKeyIdx,getCipherValue(mCipherMode),mIv,keyData,keyDataLen,plain,len);
                        mIv = null;
                        break;
                    default:
                        break;
                }
                if (ddiRet == 0) {
                    dbUtils.addKey(new KeyBean(mKeyIdx,
                            mKeyIdx,
                            0));
                    dbUtils.close();
                }
                Ddi.ddi_innerkey_close();
                return ddiRet == 0 ? 0 : -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * write key encryption key
     *
     * @param kekIdx       该密钥写入成功后保存在安全模块中的索引号
     * @param keyData      要写入的密文数据
     * @param keyDataLen   要写入的数据长度，以byte为单位
     * @param decMKeyIdx   密文对应密钥索引
     * @param algorithmEnum 算法选择
     * @return result
     * ret = 0 write key successful
     * ret < 0 error code
     */
    @Override
    public int writeKek(int kekIdx, byte[] keyData, int keyDataLen, int decMKeyIdx, DecryptKeyAlgorithmEnum algorithmEnum) {
        try {
            if(null == keyData || keyData.length<=0||kekIdx<0||decMKeyIdx<0){
                return -2;
            }else if(kekIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || decMKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || kekIdx == decMKeyIdx){
                return -7002;
            }else if(keyDataLen < 8||keyDataLen%8 > 0|| keyDataLen > keyData.length){
                return -7008;
            }
            LogUtils.debug("writeKek, kekIdx:{} keyDataLen:{} decMKeyIdx:{} algorithmEnum:{}",
                    kekIdx,keyDataLen,decMKeyIdx,algorithmEnum);
            if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
                // KEK loading exists only on the internal module.
                return -5;
            }
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(decMKeyIdx);
            if (keyBean == null) {
                if (!mIsSupportNewInterface) {
                    dbUtils.close();
                    return -7001;
                }
                Ddi.ddi_innerkey_open();
                int ddiRet2 = Ddi.ddi_innerkey_ioctl_key_check(0,decMKeyIdx);
                Ddi.ddi_innerkey_close();
                if (ddiRet2 != 0){
                    dbUtils.close();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库",decMKeyIdx);
                keyBean = new KeyBean(decMKeyIdx,decMKeyIdx,0);
                dbUtils.addKey(keyBean);
            }
            // Writing a KEK needs the new interface. This check comes after the lookup, so a
            // module key may already have been added to the DB.
            if (!mIsSupportNewInterface) {
                LogUtils.error("不支持新接口");
                return -1;
            }
            // The decrypting key is addressed by its real index from the DB.
            int ret = NetsKeyUtil.writeKek(kekIdx,keyData,keyDataLen,keyBean.getmKeyRealIndex(),algorithmEnum);
            if (ret == 0) {
                dbUtils.addKey(new KeyBean(kekIdx,
                        kekIdx,
                        0));
                dbUtils.close();
                return 0;
            }
            return -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }


    /**
     * write base derivation key encrypted by kek
     * @param bseedKeyIndex base derivation key index
     * @param bseedKeyData base derivation key data
     * @param bseedKeyDataLen length of key data
     * @param kekIndex kek index
     * @return result
     */
    @Override
    public int writeBseedKey(int bseedKeyIndex, byte[] bseedKeyData, int bseedKeyDataLen, int kekIndex) {
        try {
            if(null == bseedKeyData || bseedKeyData.length<=0||bseedKeyIndex<0||kekIndex<0){
                return -2;
            }else if(bseedKeyIndex>=PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || kekIndex>=PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || bseedKeyIndex == kekIndex){
                return -7002;
            }else if(bseedKeyDataLen < 8||bseedKeyDataLen%8 > 0|| bseedKeyDataLen > bseedKeyData.length){
                return -7008;
            }
            LogUtils.debug("writeBseedKey, bseedKeyIndex:{} bseedKeyDataLen:{} kekIndex:{}",
                    bseedKeyIndex,bseedKeyDataLen,kekIndex);
            if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
                return -5;
            }
            int ret = NetsKeyUtil.writeBseedKey(kekIndex,bseedKeyIndex,bseedKeyData,mIv);
            mIv = null;
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * write gkm key encrypted by kek
     * @param gkmKeyIndex group key management key index
     * @param gkmKeyData group key management key data
     * @param gkmKeyDataLen length of key data
     * @param kekIndex kek index
     * @return result
     */
    @Override
    public int writeGkmKey(int gkmKeyIndex, byte[] gkmKeyData, int gkmKeyDataLen, int kekIndex) {
        try {
            if(null == gkmKeyData || gkmKeyData.length<=0||gkmKeyIndex<0||kekIndex<0){
                return -2;
            }else if(gkmKeyIndex>=PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || kekIndex>=PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || gkmKeyIndex == kekIndex){
                return -7002;
            }else if(gkmKeyDataLen < 8||gkmKeyDataLen%8 > 0|| gkmKeyDataLen > gkmKeyData.length){
                return -7008;
            }
            LogUtils.debug("writeGkmKey, gkmKeyIndex:{} gkmKeyDataLen:{} kekIndex:{}",
                    gkmKeyIndex,gkmKeyDataLen,kekIndex);
            if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
                return -5;
            }
            int ret = NetsKeyUtil.writeGkmKey(kekIndex,gkmKeyIndex,gkmKeyData,mIv);
            mIv = null;
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * generate session key by base derivation key and gkm key
     * @param sessionKeyIndex session key index
     * @param wKeyType work key type
     * @param csn csn data
     * @param can can data
     * @param trnCrn trn data
     * @param gkmKeyIndex gkm key
     * @param bseedKeyIndex base derivation key
     * @param calcModeEnum calc mode
     * @return result
     */
    @Override
    public int generateSessionKey(int sessionKeyIndex, WorkKeyTypeEnum wKeyType,
                                  byte[] csn,  byte[] can, byte[] trnCrn,
                                  int gkmKeyIndex, int bseedKeyIndex, CalcModeEnum calcModeEnum) {
        if(null == csn || null == can || null == trnCrn || null == wKeyType || sessionKeyIndex<0 || gkmKeyIndex<0|| bseedKeyIndex <0
                || null == mCipherMode || null == calcModeEnum){
            return -2;
        }
        try{
            // Fixed input sizes: csn and can are 8 bytes each, and trnCrn is 16 bytes.
            if(csn.length != 8 || can.length != 8 || trnCrn.length != 16){
                return -7008;
            }
            if(sessionKeyIndex>=PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || gkmKeyIndex>=PinPadUtils.MKEY_EXTERNAL_MAX_INDEX){
                return -7002;
            }
            LogUtils.debug("generateSessionKey, sessionKeyIndex:{} wKeyType:{} gkmKeyIndex:{} bseedKeyIndex:{}",
                    sessionKeyIndex,wKeyType,gkmKeyIndex,bseedKeyIndex);
            LogUtils.debug("csn:{} can:{} trnCrn:{}",ByteUtils.byteArray2HexString(csn),ByteUtils.byteArray2HexString(can),ByteUtils.byteArray2HexString(trnCrn));
            LogUtils.debug("CipherMode:{} CalcMode:{}",mCipherMode,calcModeEnum);
            // Session key generation exists only on the internal module.
            if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
                return -5;
            }
            int ret = NetsKeyUtil.generateSessionKey(gkmKeyIndex,bseedKeyIndex,csn,can,trnCrn,
                    mIv,wKeyType,sessionKeyIndex,mCipherMode,calcModeEnum);
            mIv = null;
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * write master key encrypted by a transfer encryption key
     * @param mKeyIdx key index
     * @param keyData cipher key data
     * @param keyDataLen length of key data
     * @param tekIdx transfer encryption key index
     * @return result
     */
    @Override
    public int writeMkeyByTek(int mKeyIdx, byte[] keyData, int keyDataLen, int tekIdx) {
        try {
            if(null == keyData || keyData.length<=0||mKeyIdx<0||tekIdx<0){
                return -2;
            }else if(mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || tekIdx > 9){
                return -7002;
            }else if(keyDataLen < 8||keyDataLen%8 > 0|| keyDataLen > keyData.length){
                return -7008;
            }
            if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
                // The external pin pad receives only the target index and the trimmed cipher data.
                // tekIdx and the cipher mode are not passed.
                return mExternalPinPad.writeEncMasterKey(mKeyIdx,Arrays.copyOf(keyData, keyDataLen));
            }
            Ddi.ddi_innerkey_open();
            // The output buffer is created only to satisfy the call and is discarded. The cipher
            // mode and mIv apply to the decryption.
            int ddiRet = Ddi.ddi_innerkey_update_mk_cipher(getAlgrithmValue(mAlgMode,keyDataLen),
                    (byte) tekIdx,(byte) mKeyIdx,getCipherValue(mCipherMode),mIv,keyData,keyDataLen,
                    (byte) 0,new byte[keyDataLen]);
            mIv = null;
            Ddi.ddi_innerkey_close();
            if (ddiRet == 0) {
                DBUtils dbUtils = new DBUtils();
                dbUtils.addKey(new KeyBean(mKeyIdx,
                        mKeyIdx,
                        0));
                dbUtils.close();
                return 0;
            }
            return -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

}
