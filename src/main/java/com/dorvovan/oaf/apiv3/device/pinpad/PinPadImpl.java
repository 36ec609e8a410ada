/*
 * Implements the PinPad contract on top of the device's native Ddi security calls, or hands work
 * to an ExternalPinPad when mPinPadTypeEnum is EXTERNAL. Key-loading methods write keys into the
 * secure module and record a KeyBean that maps the caller's master-key index to the module's real
 * master and work-key slots. Encryption, MAC and PIN-block methods later read those real slots
 * back from the database. Algorithm, cipher mode and IV are instance state set through setters;
 * many operations use mIv once and then set it to null. PIN and text entry start a Timer that
 * polls the device every 200 ms and report results to the listener from that timer thread.
 */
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
import com.xinguodu.ddiinterface.struct.StrHkey;
import com.dorvovan.oaf.apiv3.Model;
import java.util.List;
import java.util.TimerTask;
import android.text.TextUtils;
import com.xinguodu.ddiinterface.GeneralDdi;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;

/**
 * One instance holds all session state: the chosen pinpad, algorithm and cipher settings, the
 * one-shot IV, the keyboard options and the running entry session. Methods that start a PIN
 * session depend on the doOnStartGetPinPress / doOnFinishGetPinPress pair, and isInputting() reads
 * the listener and timer fields those methods set and clear.
 */
class PinPadImpl implements PinPad {

    /**
     * Internal callback between the polling loops (inputPin, inputKeyComponentSecure) and the
     * public wrappers. onInputResult carries only a status: 0 for a confirmed entry, -7003 for an
     * empty confirmed entry, -7004 for cancel, -7009 for timeout, -7999 otherwise. The wrappers
     * then fetch the PIN block themselves. onSendKey passes each key echo on: a digit or '*', 8
     * for backspace, and -2 (0xfe) for clear.
     */
    interface OnInputPinListener {
        void onInputResult(int result);
        void onSendKey(byte key);
    }

    private Context mContext;
    /**
     * Chooses between the native internal path and mExternalPinPad. The constructor sets INTERNAL
     * and initPinPad overwrites it. inputOnlinePinEps briefly swaps it to INTERNAL so that a local
     * encryption takes the internal branch.
     */
    private PinPadTypeEnum mPinPadTypeEnum;
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardClearModeEnum mClearMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    /**
     * Together with mTimer, marks an internal PIN entry in progress (see isInputting). inputPin
     * and inputKeyComponentSecure set it. cancelInput clears it after reporting -7004.
     */
    private OnInputPinListener mOnInputPinListener;
    private PinKeyboardViewModeEnum mViewMode;
    /**
     * Non-null only while inputPinExternal waits for the external pad. The wrapper clears it once
     * the result is delivered. While it is set, isInputting() returns true.
     */
    private OnPinPadInputListener mExOnInputPinListener;
    /**
     * Set after setPinpadLayout or setPinpadSecureKeyEntryLayout succeeds. While it is true, PIN
     * polling uses ddi_pin_input_press instead of PinControl events, even on a virtual pinpad.
     * doOnFinishGetPinPress exits pin mode and resets it, so a layout covers only one entry
     * session.
     */
    private boolean mIsHaveSetPinpadLayout;
    private SoundManager mSoundManager;
    /**
     * Non-null while a polling session runs. inputText refuses to start while it is set, and the
     * finish helpers cancel it and set it back to null.
     */
    private Timer mTimer;
    private ExternalPinPad mExternalPinPad;
    /**
     * Created fresh for each virtual-keyboard session in doOnStartGetPinPress and closed in
     * doOnFinishGetPinPress.
     */
    private PinControl mPinControl = null;
    /**
     * Fixed at construction. It chooses between two families of native key calls in almost every
     * key and crypto method. The old family does not support SM4 or DUKPT.
     */
    private boolean mIsSupportNewInterface = false;
    /**
     * Algorithm for key writes, work-key crypto, MAC and PIN blocks. It starts as DES;
     * setAlgorithmMode ignores null.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    /**
     * Must be set before any AES-DUKPT operation. While it is null, those paths log an error and
     * return -1 or null.
     */
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private CommInterface mCommInterface = null;
    /**
     * IV for the next CBC operation, stored as the caller's array. Most consumers set it back to
     * null after one use, so a caller must set it again before every CBC call.
     */
    private byte[] mIv;
    /**
     * Collects keys from the current session, or '*' placeholders on the virtual keyboard. On
     * confirm only its length is compared with the allowed PIN lengths.
     */
    private AutoIncreaseBuffer mBuffer;
    /**
     * Exact number of key presses expected for one secure key component: 0x10, 0x20 or 0x30, set
     * by initPinPadSecureKeyEntry. writeSecureEntryKey also uses half of it when deriving the real
     * index.
     */
    private int mKeyComponentLen = 32;
    /**
     * Target master-key index remembered by initPinPadSecureKeyEntry for the later
     * writeSecureEntryKey call.
     */
    private int mKeyIndex = 0;
    /**
     * Kept only so cancelLoadKey can stop a running serial key load.
     */
    private ImportMkey mImportMkey;
    private OnSignatureListener mOnSignatureListener;

    /**
     * The pinpad type starts as INTERNAL. Keyboard, clear and mask modes stay null until
     * initPinPad runs, and the code that reads them tolerates null.
     */
    PinPadImpl(Context context) {
        mContext = context;
        mIsSupportNewInterface = PinPadUtils.isSupportNewInterface();
        LogUtils.debug("{}",mIsSupportNewInterface ? "supportNewInterface":"not supportNewInterface");
        LogUtils.debug("max mKey idx {}",PinPadUtils.MKEY_EXTERNAL_MAX_INDEX );
        mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;
    }

    /**
     * Null returns -2; otherwise returns 0 and resets the keyboard to random layout, full clear
     * and hidden PIN, and drops any pending layout flag. For EXTERNAL it creates an ExternalPinPad
     * only if none exists. It reuses the CommInterface from an earlier initExternalPinPadComm, so
     * calling that first and then initPinPad keeps the custom channel.
     */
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
        if(ppType == PinPadTypeEnum.EXTERNAL && mExternalPinPad ==null){
            if(null != mCommInterface){
               mExternalPinPad = new ExternalPinPad(mCommInterface);
            }else{
                mExternalPinPad = new ExternalPinPad();
            }
        }
        return 0;
    }

    /**
     * Replaces any existing external pad on every call and remembers the interface for later
     * initPinPad calls. A null interface builds the pad with its no-argument constructor.
     */
    @Override
    public int initExternalPinPadComm(CommInterface commInterface) {
        if(null != commInterface){
            mExternalPinPad = new ExternalPinPad(commInterface);
        }else{
            mExternalPinPad = new ExternalPinPad();
        }
        mCommInterface = commInterface;
        return 0;
    }

    /**
     * Serial-port variant. It replaces the external pad but leaves mCommInterface unchanged, so a
     * later lazy creation in initPinPad would still use the old interface.
     */
    @Override
    public int initExternalPinPadComm(int comNo, SerialCfgEntity serialCfg) {
        mExternalPinPad = new ExternalPinPad(comNo,serialCfg);
        return 0;
    }

    /**
     * get algrithmValue 算法获取
     */
    private byte getAlgrithmValue(AlgorithmModeEnum alg, int keyDataLen){
        // Builds the native algorithm code. DES depends on key length: 8 bytes gives 0x00, 16
        // gives 0x01, and any other length, for example 24, gives 0x02. SM4 gives 0x03 at any
        // length. DUKPT, AES and any other mode fall through to 0x00.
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
        // Native block-mode flag: ECB and any mode other than CBC give 0x00, and CBC gives 0x01.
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
        // The checks run in order: bad arguments return -2, an index at or above
        // MKEY_EXTERNAL_MAX_INDEX returns -7002, and a length that is not a positive multiple of 8
        // within the array returns -7008. For example, keyDataLen 12 returns -7008 and keyDataLen
        // 16 passes.
        if(null == keyData || keyData.length<=0||mKeyIdx<0||keyDataLen<0){
            return -2;
        }else if(mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX){
            return -7002;
        }else if(keyDataLen > keyData.length||keyDataLen < 8||keyDataLen%8 > 0){
            return -7008;
        }
        // The external pad receives exactly keyDataLen bytes, and its result code goes back to the
        // caller unchanged.
        if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
            int ret = mExternalPinPad.writeMasterKey(mKeyIdx,Arrays.copyOf(keyData, keyDataLen));
            LogUtils.debug("writeMasterKey mKeyIdx = {} result = {}",mKeyIdx,ret);
            return ret;
        }
        try {
            // Old interface. SM4 is rejected, and the key goes into a slot computed by
            // PinPadUtils.getRealIndex from area 0, a length flag and the caller's index.
            if (!mIsSupportNewInterface) {
                if (mAlgMode == AlgorithmModeEnum.SM4) {
                    return -1;
                }
                // Length flag for getRealIndex: 0 for a single-length 8-byte key, 1 for any longer
                // key.
                int mKeyLength = keyDataLen == 8?0:1;
                int ddiRet = Ddi.ddi_innerkey_open();
                if (ddiRet != 0){
                    LogUtils.debug("ddi_innerkey_open {}",ddiRet);
                    return -1;
                }
                LogUtils.debug("writeMKey mKeyIdx {} mKeyRealIdx {}",mKeyIdx,PinPadUtils.getRealIndex(0, mKeyLength, mKeyIdx));
                ddiRet = Ddi.ddi_innerkey_inject(0, PinPadUtils.getRealIndex(0, mKeyLength, mKeyIdx), keyData);
                // The module is closed before the result is tested, so a failed injection does not
                // leave it open.
                Ddi.ddi_innerkey_close();
                if (ddiRet == 0) {
                    // The database row is written only after the device accepts the key. Later
                    // work-key writes and encryptions find the master through this row, which
                    // holds the logical index, the real slot and a TMS flag of 0.
                    DBUtils dbUtils = new DBUtils();
                    dbUtils.addKey(new KeyBean(mKeyIdx,
                            PinPadUtils.getRealIndex(0, mKeyLength, mKeyIdx),
                            0));
                    dbUtils.close();
                    return 0;
                }

            } else {
                // New interface. The real slot equals the logical index, and getAlgrithmValue
                // derives the native algorithm from mAlgMode and the key length.
                int ddiRet = Ddi.ddi_innerkey_open();
                if (ddiRet != 0){
                    LogUtils.debug("ddi_innerkey_open {}",ddiRet);
                    return -1;
                }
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
        // Writes a master key sent as ciphertext under another master key, decMKeyIdx. The checks
        // match the plain overload, except that both indexes are range checked.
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
            // The decrypting key must be known. With the new interface a missing row is accepted
            // if the module reports the key present in area 0, and a row with real index equal to
            // logical index and TMS flag 0 is then added.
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
            // Old interface. The ciphertext is decrypted under the decrypting key's real slot,
            // using area 1 if that key was TMS-loaded and 0 otherwise. The inject call then
            // receives only the target slot, not tmpKey.
            if (!mIsSupportNewInterface) {
                if(mAlgMode == AlgorithmModeEnum.SM4){
                    return -1;
                }
                byte [] tmpKey = new byte[keyDataLen];
                int keyLength = keyDataLen == 8?0:1;
                int ddiRet = -1;
                LogUtils.debug("writeMKey decMKeyIdx {} decMKeyRealIdx {}",decMKeyIdx,keyBean.getmKeyRealIndex());
                Ddi.ddi_innerkey_open();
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
                byte[] plain = new byte[keyDataLen];//解密后的密钥数据
                int[] len = new int[1];
                int ddiRet = -1;
                Ddi.ddi_innerkey_open();
                // New interface. DES and SM4 decrypt straight into target slot mKeyIdx under the
                // current cipher mode and the one-shot IV. For any other mAlgMode ddiRet stays -1
                // and the method returns -1.
                switch (mAlgMode){
                    case DES:
                        ddiRet = Ddi.ddi_innerkey_des_decrypt(0,keyBean.getmKeyRealIndex(),
                                mKeyIdx,getCipherValue(mCipherMode),mIv,keyData,keyDataLen,plain);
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
                }
                dbUtils.close();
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
        // Writes a key-encryption key decrypted by master decMKeyIdx. It also returns -7002 when
        // kekIdx equals decMKeyIdx, and -5 on the external pad, which has no such operation.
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
                return -5;
            }
            // The decrypting key is found as in the other cipher writes: from the database, or
            // with the new interface through a hardware check that adds the missing row.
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
            // Only the new interface is supported. The database row is found or added first, so an
            // old-interface call can still have added nothing and yet return -1.
            if (!mIsSupportNewInterface) {
                LogUtils.error("不支持新接口");
                return -1;
            }
            // NetsKeyUtil performs the decryption and storage with the decrypting key's real slot.
            // A row for the KEK, with real index equal to logical index, is added only on success.
            int ret = NetsKeyUtil.writeKek(kekIdx,keyData,keyDataLen,keyBean.getmKeyRealIndex(),algorithmEnum);
            if (ret == 0) {
                dbUtils.addKey(new KeyBean(kekIdx,
                        kekIdx,
                        0));
                dbUtils.close();
                return 0;
            }
            dbUtils.close();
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
        // Loads a base derivation key under the KEK at kekIndex. The two indexes must differ and
        // the data length must be a positive multiple of 8. NetsKeyUtil does the device work and
        // no KeyBean is touched here.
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
            // The one-shot IV is passed to NetsKeyUtil and then cleared, even if the call failed.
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
        // Same contract as writeBseedKey, but for a group key management key. Equal indexes return
        // -7002 and the external pad returns -5.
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
        // Derives a session key from the GKM and base derivation keys. Every reference argument
        // and mCipherMode must be non-null (-2). csn and can must be exactly 8 bytes and trnCrn
        // exactly 16 (-7008), and the session and GKM indexes must be below
        // MKEY_EXTERNAL_MAX_INDEX (-7002).
        if(null == csn || null == can || null == trnCrn || null == wKeyType || sessionKeyIndex<0 || gkmKeyIndex<0|| bseedKeyIndex <0
                || null == mCipherMode || null == calcModeEnum){
            return -2;
        }
        try{
            if(csn.length != 8 || can.length != 8 || trnCrn.length != 16){
                return -7008;
            }
            if(sessionKeyIndex>=PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || gkmKeyIndex>=PinPadUtils.MKEY_EXTERNAL_MAX_INDEX){
                return -7002;
            }
            LogUtils.debug("generateSessionKey, sessionKeyIndex:{} wKeyType:{} gkmKeyIndex:{} bseedKeyIndex:{}",
                    sessionKeyIndex,wKeyType,gkmKeyIndex,bseedKeyIndex);
            // csn, can and trnCrn are logged in hex before the call. mIv is passed on and cleared
            // afterwards, so a CBC derivation needs the IV set just before.
            LogUtils.debug("csn:{} can:{} trnCrn:{}",ByteUtils.byteArray2HexString(csn),ByteUtils.byteArray2HexString(can),ByteUtils.byteArray2HexString(trnCrn));
            LogUtils.debug("CipherMode:{} CalcMode:{}",mCipherMode,calcModeEnum);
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
        // Writes a master key that is encrypted under a transfer key. tekIdx must be 0 to 9 and
        // mKeyIdx below the maximum, and the length rules match writeMKey. The external pad has
        // its own encrypted-master-key call.
        try {
            if(null == keyData || keyData.length<=0||mKeyIdx<0||tekIdx<0){
                return -2;
            }else if(mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || tekIdx > 9){
                return -7002;
            }else if(keyDataLen < 8||keyDataLen%8 > 0|| keyDataLen > keyData.length){
                return -7008;
            }
            if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL){
                return mExternalPinPad.writeEncMasterKey(mKeyIdx,Arrays.copyOf(keyData, keyDataLen));
            }
            Ddi.ddi_innerkey_open();
            // The indexes are narrowed to bytes for the native call. The trailing zero byte and
            // the keyDataLen-sized scratch array are passed but not read afterwards.
            int ddiRet = Ddi.ddi_innerkey_update_mk_cipher(getAlgrithmValue(mAlgMode,keyDataLen),
                    (byte) tekIdx,(byte) mKeyIdx,getCipherValue(mCipherMode),mIv,keyData,keyDataLen,
                    (byte) 0,new byte[keyDataLen]);
            mIv = null;
            Ddi.ddi_innerkey_close();
            // On success the master is recorded with a real index equal to its logical index. No
            // old-interface branch exists here.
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
     //初始向量

    @Override
    public int writeMkeyBySecretData(int mKeyIdx, AlgorithmModeEnum algMode, int dataType, int areaX, int idx, byte[] data, int dataLen) {
        // Opens the pinpad device and loads a master key from secret data with the caller's
        // parameters. algMode maps to native code 0, or 3 for SM4. Null algMode fails the switch
        // with a NullPointerException, and no native error is caught in this method.
        int[] dev = new int[1];
        int openDev = Ddi.ddi_pinpad_opendevice(0, dev);
        if (openDev != 0) {
            return -1;
        }
        int result;
        int algtype;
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
        // A negative native result becomes -1. Zero or any positive value returns unchanged, so
        // callers should treat non-negative as success. The device is closed before this test.
        if (result < 0) {
            return -1;
        }
        return result;
    }

    /**
     * The timeout must be non-negative. ImportMkey runs with an SM4 flag taken from mAlgMode and
     * receives 0 as its channel, so port is only range checked. Result mapping: 0 is 0, -2 becomes
     * -3, -3 becomes -7004, anything else is -1.
     */
    @Override
    public int loadKeyByCom(int port, int timeout) {
        if (port < 0 || timeout < 0) {
            return -2;
        }
        int result;
        try {
            mImportMkey = new ImportMkey(mAlgMode == AlgorithmModeEnum.SM4);
            result = mImportMkey.byCom(0, timeout);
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

    /**
     * Has effect only while a loader object exists, and drops the reference after cancelling, so a
     * second call does nothing.
     */
    @Override
    public void cancelLoadKey() {
        if (mImportMkey != null) {
            mImportMkey.cancel();
            mImportMkey = null;
        }
    }

    /**
     * Writes a work key of keyType, sent as ciphertext under master mKeyIdx. The master must have
     * a database row, or with the new interface be present in hardware, in which case a row is
     * added. Otherwise the method returns -7001.
     */
    @Override
    public int writeWKey(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] keyData, int keyDataLen) {
        try {
            if (keyData == null || keyData.length <= 0 || mKeyIdx < 0) {
                return -2;
            }
            if (keyDataLen < 8 || (keyDataLen % 8) > 0 || keyDataLen > keyData.length) {
                return -7008;
            }

            if (mKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }
            LogUtils.debug("writeWKey keyDataLen {},keyType {}", keyDataLen, keyType);
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                int result = mExternalPinPad.writeWorkKey(mKeyIdx, keyType, Arrays.copyOf(keyData, keyDataLen), mAlgMode);
                LogUtils.debug("writeWorkKey mKeyIdx = {}; result = {} ", mKeyIdx, result);
                return result;
            }
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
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

            // Old interface. The ciphertext is decrypted under the master's real slot, then stored
            // in area 1 at a slot derived from the master index and the key's length.
            if (!mIsSupportNewInterface) {  //判断是否新旧接口，旧接口走这里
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
                    // Each master owns four consecutive work slots, starting at getRealIndex(1,
                    // lengthFlag, mKeyIdx*4). MAC takes offset 0, PIN 1, TD 2, and any other type,
                    // for example ENCRYPTIONKEY, 3.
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
                    // TMS-loaded masters get the decrypted bytes in newtmp through
                    // ddi_innerkey_inject. Other masters use the transfer-inject call, which takes
                    // only the target slot.
                    if (keyBean.getIsTmsKey() == 1) {
                        ret = Ddi.ddi_innerkey_inject(1, realwKeyIdx, newtmp);

                    } else {
                        ret = Ddi.ddi_innerkey_ioctl_tkey_inject(1, realwKeyIdx);
                    }
                    // The bean's work-key index is saved only after injection succeeds. desByWKey
                    // and the MAC helpers later read the index from this row.
                    if (ret == 0) {
                        dbUtils.addKey(keyBean);
                    }
                }
                Ddi.ddi_innerkey_close();
                dbUtils.close();
                if (ret == 0) {
                    return 0;
                } else {
                    return -1;
                }
            } else {    //支持新接口，新接口走这里

                Ddi.ddi_innerkey_open();
                // New interface. The work slot is simply mKeyIdx*4 plus the type offset, so master
                // 3 with a PIN key gives slot 13, and master 0 with a MAC key gives slot 0.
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
                // update_wk decrypts under the master's real slot and stores in realwKeyIdx using
                // the current mode and the one-shot IV. The 16-byte check value is only logged,
                // not returned.
                int ret = Ddi.ddi_innerkey_update_wk(getAlgrithmValue(mAlgMode, keyDataLen),keyBean.getmKeyRealIndex(), realwKeyIdx, getCipherValue(mCipherMode), mIv, keyData, keyDataLen, checkValue, checkValue.length);
                mIv = null;
                LogUtils.debug("checkValue:{}", ByteUtils.byteArray2HexString(checkValue));
                Ddi.ddi_innerkey_close();
                // Only a zero native result saves the updated bean. Any failure reports -1,
                // whatever the native code was.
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

    /**
     * Writes a work key decrypted by a KEK rather than by the master. tmkIndex still chooses the
     * four-slot block, and the key lands at tmkIndex*4 plus the type offset. There is no
     * external-pad branch.
     */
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
                // NetsKeyUtil decrypts with the KEK and stores at realwKeyIdx. The bean that
                // records the new slot is saved only when it returns 0.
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


    /**
     * Returns the first 4 bytes of the work key's encryption of 16 zero bytes. For example a DES
     * key yields a 16-byte ciphertext of which bytes 0 to 3 are returned. Because calcByWKey
     * applies the current cipher mode, CBC uses and clears the one-shot IV.
     */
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
            if (kcvs != null)
                kcvs = Arrays.copyOfRange(kcvs, 0, 4);
            return kcvs;
        } catch (Exception | NoSuchMethodError | java.lang.UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Chooses the work-key cipher from mAlgMode: DES and SM4 have their own paths. DUKPT, AES and
     * any other mode return null.
     */
    @Override
    public byte[] calcByWKey(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] data, int dataLen, CalcModeEnum calcMode) {
        LogUtils.debug("algMode {}", mAlgMode);
        switch (mAlgMode) {
            case DES:
                return desByWKey(mKeyIdx, keyType, data, dataLen, calcMode);
            case SM4:
                return sm4ByWKey(mKeyIdx, keyType, data, dataLen, calcMode);
            default:
                return null;
        }
    }

    /**
     * Encrypts or decrypts with an AUK slot, aukIdx at most 9, after zero-padding data to a
     * multiple of 8. For example dataLen 13 becomes a 16-byte buffer and a 16-byte result.
     */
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
        // The native call uses 1 for encrypt and 0 for decrypt, the reverse of the order in which
        // the enum names them.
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
        // Key part code: KEY_FIRST 0, KEY_LAST 1, and KEY_ALL or any other value 2.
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
        // CBC sends the whole buffer in one call with the one-shot IV and clears it. Every other
        // mode processes 512-byte pieces with no IV, so 1100 bytes padded to 1104 run as pieces of
        // 512, 512 and 80.
        switch (mCipherMode) {
            case CBC:
                result = Ddi.ddi_auk_data_process((byte) calcModeInt, (byte) algModeInt, (byte) aukIdx, keyModeInt, getCipherValue(mCipherMode), mIv, fixData, fixData.length, desResult);
                mIv = null;
                break;
            default:
                byte[] tmp;
                byte[] tmpResult;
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

    /**
     * Half-key DES with a work key. The external pad gets the call before any argument check.
     * KEY_ALL is handed to the private full-key overload, which also applies the cipher mode; the
     * half-key path ignores mCipherMode and mIv.
     */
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

        // The master must already have a database row; no hardware fallback is tried, and a
        // missing row gives null.
        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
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
        // Each 512-byte piece goes through one StrHkey request in area 1. Half 0 selects the first
        // key half and 1 the second; encryption and decryption use separate ioctl calls.
        for (int i = 0; i < (fixData.length + 511) / 512; i++) {
            int byteLen = i * 512 + 512 > fixData.length ? fixData.length - i * 512 : 512;  //实际算法数据的有效长度
            tmp = Arrays.copyOfRange(fixData, i * 512, i * 512 + byteLen);    //算法输入数据，做分段处理

            StrHkey strHkey = new StrHkey();
            strHkey.setIndata(tmp);
            strHkey.setLen(byteLen);
            strHkey.setHalf(keyMode == DesKeyModeEnum.KEY_FIRST ? 0 : 1);
            strHkey.setArea(1);
            strHkey.setIndex(realwKeyIdx);

            if (calcMode == CalcModeEnum.ENCRYPT) {
                result = Ddi.ddi_innerkey_ioctl_hkey_encrypt(strHkey);
            } else {
                result = Ddi.ddi_innerkey_ioctl_hkey_decrypt(strHkey);
            }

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

    /**
     * Full-key DES with a work key of the given type. Data is zero-padded to a multiple of 8, and
     * the work slot comes from the master's database row. The work keys are addressed in area 1.
     */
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
            byte[] sData = new byte[(dataLen + 7) / 8 * 8];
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
            LogUtils.debug("realIdx {}", mKeyRealIndex);
            // Old interface. The pieces use the plain encrypt and decrypt calls, so no CBC
            // chaining and no IV apply.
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
                    // The local copy shadows the field, so chaining can replace it piece by piece
                    // while the field is cleared once after the loop.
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
                        // Chaining keeps the pieces one CBC stream. After encrypting, the next IV
                        // is the last 8 output bytes; after decrypting, the last 8 input bytes.
                        // For example a 1024-byte decryption starts piece two with bytes 504 to
                        // 511 of the ciphertext.
                        if (calcMode == CalcModeEnum.ENCRYPT) {
                            mIv = Arrays.copyOfRange(out, subLen - 8, subLen);
                        }else {
                            mIv = Arrays.copyOfRange(subData, subLen - 8, subLen);
                        }
                    }
                    this.mIv = null;
                    break;
                // ECB pieces are independent and no IV is sent. For any other mode the switch does
                // nothing, ret stays -1, and the method returns null.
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

    /**
     * SM4 counterpart of the private desByWKey. The new interface is required, data is padded to a
     * multiple of 16, and the four work-key types map to their stored slots the same way.
     */
    private byte[] sm4ByWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] data, int dataLen, CalcModeEnum calcMode) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.sm4ByWorkKey(mKeyIdx, wKeyType, data, dataLen, calcMode);
        }
        if (!mIsSupportNewInterface) {
            return null;
        }
        if (data == null ||data.length == 0) {
            return null;
        }
        if (dataLen > data.length) {
            return null;
        }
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
                    // The same chaining rule as the DES path, with 16-byte blocks: the next
                    // piece's IV is the last 16 bytes of ciphertext, taken from the output when
                    // encrypting and from the input when decrypting.
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        mIv = Arrays.copyOfRange(out, subLen - 16, subLen);
                    } else {
                        mIv = Arrays.copyOfRange(subData, subLen - 16, subLen);
                    }
                }
                this.mIv = null;
                break;
            // Every mode other than CBC runs as ECB here, without an IV.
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
     * Chooses the key mode by algorithm: DES and SM4 use the whole work key, DUKPT uses the
     * request-side key, and any other algorithm gives null.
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

    /**
     * Dispatches a MAC on the pair of MAC mode and algorithm. DUKPT is forwarded to the DUKPT
     * overload with the request key for ECB, CBC and X919. SM4 requires the new interface for ECB
     * and CBC and has no X9.19. MAC9606 supports only DES and SM4.
     */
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

    /**
     * DUKPT MAC. It needs the new interface and an index from 0 to 19; data may be empty but not
     * null. AES DUKPT is delegated with the undivided index, and the native path returns an 8-byte
     * MAC.
     */
    @Override
    public byte[] calcMac(int mKeyIdx, MacAlgorithmModeEnum macAlgorithmModeEnum, DukptKeyModeEnum dukptKeyModeEnum, byte[] data) {
        if (!mIsSupportNewInterface) {
            return null;
        }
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
        // In AES mode the group/key split computed above is not used, because DukptUtils receives
        // the original index.
        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES){
            if(dukptAESGenerateKeyTypeEnum!=null){
                return DukptUtils.dukptCalculateMac(mKeyIdx,dukptKeyModeEnum,data,macAlgorithmModeEnum,dukptAESGenerateKeyTypeEnum);
            }else {
                LogUtils.debug("dukptAESGenerateKeyTypeEnum is null");
                return null;
            }
        }
        // Native DUKPT MAC codes: ECB 0x03, CBC 0x04, X919 0x05, and MAC9606 or any other value
        // falls back to 0x03. RESPONSE selects mode 0x01 and anything else 0x00.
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
     * Encrypts under a master key. The external pad handles any algorithm itself. Internally DES
     * and SM4 have separate helpers, and every other algorithm returns null.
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

    /**
     * DES encryption under a master, padding to multiples of 8. A missing database row is
     * tolerated with the new interface if the module reports the key, in which case the row is
     * added. The first native argument is 1 for a TMS-loaded master and 0 otherwise.
     */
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
                } else {
                    dbUtils.close();
                    return null;
                }
            }
            dbUtils.close();
            boolean isTmskey = keyBean.getIsTmsKey() == 1;
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", keyBean.getmKeyRealIndex());
            byte[] result = new byte[sData.length];
            int ret = -1;
            // Old interface: plain ECB-style encryption in 512-byte pieces, whatever mCipherMode
            // says.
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
                        // CBC chains across pieces by carrying the last 8 ciphertext bytes into
                        // the next call, then clears the field IV.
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
                            mIv = Arrays.copyOfRange(out, subLen - 8, subLen);
                        }
                        this.mIv = null;
                        break;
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

    /**
     * 基于主密钥（新）国密算法加密数据
     *
     * @param mKeyIdx 主密钥索引
     * @param data 待加密数据
     * @param dataLen 待加密数据长度
     * @return 加密结果
     */
    private byte[] sm4ByMKey(int mKeyIdx, byte[] data, int dataLen) {
        // SM4 encryption under a master key. It needs the new interface, pads to multiples of 16
        // and looks up or adds the master's row as desByMKey does.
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
                    dbUtils.close();
                    return null;
                }

                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);

                keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                dbUtils.addKey(keyBean);
            }
            dbUtils.close();

            LogUtils.debug("encryptByMKey mKeyRealIdx {}", keyBean.getmKeyRealIndex());

            int[] len = new int[1];
            byte[] desResult = new byte[groupData16.length];
            int ret = -1;
            Ddi.ddi_innerkey_open();

            // 按512字节分段加密
            switch (mCipherMode) {
                case ECB:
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
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyBean.getmKeyRealIndex(), (byte) 0, null, segData, length, tmpResult, len);
                        if (ret != 0) {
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

       /**
        * Deletes the master's database row before touching hardware. The new interface returns
        * whether the module deleted area-0 slot mKeyIdx. The old interface returns whether a row
        * existed. The work keys stored under this master are not deleted here.
        */
       @Override
    public boolean deleteMKey(int mKeyIdx) {
        if (mKeyIdx < 0) {
            return false;
        }

        try {
            DBUtils dbUtils = new DBUtils();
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

    /**
     * Deletes one work key from area 1 at the slot recorded in the master's row. A missing row,
     * the old interface or an unrecognised type returns false.
     */
    @Override
    public boolean deleteWKey(int mKeyIdx, WorkKeyTypeEnum wKeyType) {
        if (mKeyIdx < 0 ) {
            return false;
        }

        try {
            DBUtils dbUtils = new DBUtils();

            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            dbUtils.close();
            if (keyBean == null) {
                return false;
            }

            if(mIsSupportNewInterface){
                Ddi.ddi_innerkey_open();

                boolean isDeleteSuccess = false;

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

    /**
     * External pads have no existence query, so the method encrypts 16 zero bytes with DES under
     * the master and treats a non-null result as presence. Internally a missing row counts as
     * present if the module reports the key, and the row is then added.
     */
    @Override
    public boolean isKeyExist(int mKeyIdx) {
        if (mKeyIdx < 0) {
            return false;
        }

        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                byte[] data = new byte[16];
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
                    int ret = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                    Ddi.ddi_innerkey_close();
                    if(ret != 0){
                        dbUtils.close();
                        return false;
                    }
                    mainKeyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                    dbUtils.addKey(mainKeyBean);
                }
                dbUtils.close();
                return true;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * External check: a trial full-key DES encryption with the work key. Internally the master
     * must have a row, and the module is then asked whether area 1 holds the recorded slot for
     * that type. The arguments are combined with a non-short-circuit OR, so both are evaluated.
     */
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

    /**
     * Clears every key the database knows about, then empties the database and returns true unless
     * an exception occurs. Only the new interface also erases hardware slots; the old interface
     * clears only the database.
     */
    @Override
    public boolean format() {
        try {
            DBUtils dbUtils = new DBUtils();

            if (mIsSupportNewInterface) {
                List<KeyBean> keyBeanList = dbUtils.queryAllMkey();
                if (keyBeanList != null) {
                    Ddi.ddi_innerkey_open();

                    // For each recorded master it deletes both the logical and the real index in
                    // area 0 and the four work slots in area 1. Individual delete results are
                    // ignored, so slots that are already empty do not stop the loop.
                    for (KeyBean keyBean : keyBeanList) {
                        LogUtils.debug("del mkey idx {},{}", keyBean.getmKeyIndex(), keyBean.getmKeyRealIndex());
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

            dbUtils.deleteKey();

            dbUtils.close();

            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Starts a text-entry session: opens the key device, discards keys pressed earlier, and gives
     * the session an empty buffer.
     */
    private void doOnStartGetKey() {
        Ddi.ddi_key_open();
        Ddi.ddi_key_clear();

        mBuffer = new AutoIncreaseBuffer();
    }

    /**
     * Closes the key device and stops the timer. mTimer must return to null, or inputText keeps
     * refusing new sessions with -1.
     */
    private void doOnFinishGetKey() {
        Ddi.ddi_key_close();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Reads free text from the physical keys, not a PIN. It polls every 200 ms and returns 0 at
     * once; the outcome arrives later through the listener on the timer thread. A running entry, a
     * leftover timer, a virtual pinpad or an external pad each prevents the start.
     */
    @Override
    public int inputText(int timeout, final OnPinPadInputListener listener, final InputModeEnum mode) {
        if (listener == null || timeout < 0 || mode == null) {
            return -2;
        }

        try {
            if (isInputting() || mTimer != null) {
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
                    // ret 0 means no key yet and the tick does nothing. ret 1 means key[0] holds a
                    // raw code, which keyCodeConvert translates.
                    ret = Ddi.ddi_key_read(key);
                    if (ret != 0) {
                        if (ret == 1) {
                            keyCode = PinPadUtils.keyCodeConvert(key[0]);
                            // 13 ends the session with the buffered bytes, and 24 ends it with
                            // -7004. -2 empties the buffer, and any other code is appended.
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
                                // PASSWORD mode echoes digits as '*'. Only the echo is masked: the
                                // buffer keeps the real digit and hands it over on completion.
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

            mTimer.schedule(timerTask, 0, 200); // 0.2秒读取一次按键

            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Sends the on-screen key rectangles for hardware PIN entry. It returns the 10-byte key
     * arrangement chosen by the device, or null on failure or on an external pad. Every key getter
     * must return a rectangle; only linkage errors are caught here.
     */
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

            byte[] random = new byte[10];
            ret = Ddi.ddi_pin_getPinRandom(random);
            if (ret != 0) {
                return null;
            }


            // Set only after both native calls succeed. Until the next session ends, PIN entry
            // uses hardware key polling with this layout.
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
        // The SoundManager is created lazily and only when Model.isWithoutBeeper() is true.
        // Otherwise this method makes no sound. The lock covers only the one-time creation.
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

    /**
     * Common PIN-entry engine. pinLen is sorted in place, so the caller's array comes back sorted.
     * The largest allowed length may be at most 12, and only one session may run. It returns 0
     * once polling starts and reports the result through listener.
     */
    private int inputPin(int[] pinLen, int timeout, OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);

            Arrays.sort(pinLen);

            // Math.max keeps the index at 0 for a single-element array. The public wrappers reject
            // an empty array before calling.
            if (pinLen[Math.max(0, pinLen.length - 1)] > 12
                    || listener == null) {
                doOnFinishGetPinPress();
                return -2;
            }

            if (isInputting()) {
                return -1;
            }

            mOnInputPinListener = listener;

            // The device entry and keyboard options must be started before the timer, because the
            // first tick runs immediately.
            doOnStartGetPinPress(pinLen, timeout);

            mTimer = new Timer();
            TimerTask task;

            // A virtual pinpad polls PinControl events unless a custom layout was set. A layout
            // switches even a virtual pad to ddi_pin_input_press.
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
                            // Per the existing comments: event 4 is a digit, 5 is clear or
                            // backspace, 1 is exit, 2 and 3 are confirm, and 6 is timeout. Any
                            // other event ends the session with -7999.
                            if (evt_id[0] == 4 || evt_id[0] == 5) {
                                beep();
                                if (evt_id[0] == 4) { // 按键以'*'占位
                                    // Only '*' enters the buffer, so the Java side holds just the
                                    // PIN's length, which is what the confirm check compares.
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
                                    // Confirm succeeds only when the entered length equals one of
                                    // the allowed lengths. With {4, 6} allowed and 5 keys entered,
                                    // confirm is ignored and entry continues.
                                    for (int length : pinLen) {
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

                        // ret 0 carries a key in keyCode[0]. -3 means no key this tick and is
                        // ignored. -2 or 1 means timeout, -5 means cancel, and any other value
                        // ends the session with -7999.
                        ret = Ddi.ddi_pin_input_press(keyCode);
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);

                        if (ret == 0) {
                            beep();

                            // 13 confirms under the same length rule, 24 cancels, and -2 clears.
                            // The clear mode decides between removing one key (echo 8) and
                            // emptying the buffer (echo -2).
                            if (keyCode[0] == 13) { //确定键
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
                                // Other keys are buffered as the device reports them and echoed to
                                // the listener unchanged.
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
            mTimer.schedule(task, 0, 200);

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
     * Online PIN whose PAN comes as ASCII digits, at least 13 bytes. After a confirmed entry the
     * wrapper computes the PIN block with the TPK of mKeyIdx, or with DUKPT key mKeyIdx when
     * mAlgMode is DUKPT, and reports it with status 0.
     */
    @Override
    public int inputOnlinePin(final int[] pinLen, final int timeout, final byte[] panBlock, final int mKeyIdx, final PinAlgorithmModeEnum pinAlgMode, final OnPinPadInputListener listener) {
        try {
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

                        // Apart from DUKPT, the master must have a database row, because its
                        // stored PIN-key slot is the encryption key. A missing row ends with -7001
                        // and eight zero bytes.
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

                                // The 12 digits before the last character go as 6 packed bytes
                                // into bytes 2 to 7 of the PAN field. For "6222021234567890123"
                                // the digits are "123456789012", giving 00 00 12 34 56 78 90 12.
                                String cardNo = ByteUtils.asciiByteArray2String(panBlock);
                                String cardNo1 = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
                                System.arraycopy(ByteUtils.hexString2ByteArray(cardNo1), 0, pan, 2, 6);

                                LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(pan));
                            }

                            // Old interface: only DES has a PIN-block call here. SM4 and DUKPT
                            // give -1 and then -7999.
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
                                int[] len = new int[1];

                                /* 打开inner */
                                Ddi.ddi_innerkey_open();

                                // DES uses native algorithm 0 with an 8-byte PAN field; SM4 uses 3
                                // with a 16-byte field. Each uses the current cipher mode and the
                                // one-shot IV, which is cleared afterwards.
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

                                        mIv = null;
                                    }

                                    break;

                                    case SM4: {
                                        // 16 字节数据块，PAN 放在后 8 字节
                                        byte[] tmp = new byte[16];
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

                                    // DUKPT indexes 0 to 9 are group 0 and 10 to 19 group 1; for
                                    // example 12 becomes group 1, key 2. AES DUKPT gets the 8-byte
                                    // PAN field, and the native path rebuilds a bare 6-byte PAN.
                                    case DUKPT: {
                                        int groupIdx;
                                        int keyIdx;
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
                                            pan = new byte[6];
                                            if (panBlock != null) {
                                                LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(panBlock));

                                                String cardNo = ByteUtils.asciiByteArray2String(panBlock);
                                                System.arraycopy(ByteUtils.hexString2ByteArray(cardNo.substring(cardNo.length() - 13, cardNo.length() - 1)), 0, pan, 0, 6);

                                                LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(pan));
                                            }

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

                        // The device's PIN session is ended after the block is computed and before
                        // the listener hears the outcome.
                        LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());

                        // Only three outcomes reach the caller: 0 with the PIN block, -7001 with
                        // eight zero bytes, and -7999 for any other failure.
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

    /**
     * Online PIN with the card number as a string. It is required only for ISO 9564 formats 0, 3
     * and 4. DES, SM4 and AES on the new interface pass the whole number to calculatePinBlock,
     * while DUKPT and the old interface use a 6-byte packed PAN built from it.
     */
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
                            // The packed PAN is built only when a card number exists; otherwise it
                            // stays all zeros. The extracted digits are kept in cardNo1 for the
                            // DUKPT path below.
                            if (cardNumber != null) {
                                panBlock = cardNumber.getBytes();
                                LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(panBlock));

                                String cardNo = ByteUtils.asciiByteArray2String(panBlock);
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

                                // SM4 and AES always get a 16-byte block buffer. DES gets 16 bytes
                                // only for format 4 and keeps 8 otherwise. All three compute with
                                // the TPK slot and clear mIv afterwards.
                                switch (mAlgMode) {
                                    case SM4:
                                    case AES:
                                        pinblockdata = new byte[16];
                                        // fall through
                                    case DES: {
                                        if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                                            pinblockdata = new byte[16];
                                        }

                                        ret = calculatePinBlock(mAlgMode, pinAlgMode, tpkIdx, cardNumber, pinblockdata);

                                        mIv = null;
                                    }
                                    break;

                                    case DUKPT: {
                                        int groupIdx;
                                        int keyIdx;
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


    /**
     * Offline PIN: the wrapper returns no PIN block and always gives the listener eight zero
     * bytes. The external pad receives pinLen[0] and the last element as minimum and maximum
     * without sorting, and key echoes from it are dropped.
     */
    @Override
	public int inputOfflinePin(int[] pinLen, int timeout, final OnPinPadInputListener listener) {
        try {
            if (listener != null && pinLen != null && pinLen.length != 0 && timeout >= 0) {
                if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                    return mExternalPinPad.inputOfflinePin(pinLen[0], pinLen[pinLen.length-1], timeout, new OnPinPadInputListener() {
                        @Override
                        public void onInputResult(int retCode, byte[] data) {
                            LogUtils.debug("retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(data));
                            listener.onInputResult(retCode, new byte[8]);
                        }

                        @Override
                        public void onSendKey(byte key) {
                        }
                    });
                }
				return inputPin(pinLen, timeout, new OnInputPinListener() {
					@Override
					public void onSendKey(byte key) {
						listener.onSendKey(key);
					}

					@Override
					public void onInputResult(int retCode) {
						listener.onInputResult(retCode, new byte[8]);
					}
				});
			} else {
				// Invalid arguments still run the finish helper, which leaves any session left
				// over from an earlier call torn down.
				doOnFinishGetPinPress();
				return -2;
			}
		} catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * PIN entry on the external pad, whatever mPinPadTypeEnum says, so mExternalPinPad must exist.
	 * Lengths must lie between 4 and 12 and the PAN must have at least 13 digits. DUKPT is not
	 * supported here.
	 */
	@Override
	public int inputPinExternal(int mKeyIdx, int minLen, int maxLen, String pan, int timeout, final OnPinPadInputListener listener) {
		byte[] panBlock = new byte[8];

		if (minLen < 4 || maxLen > 12) {
			LogUtils.error("inputPinExt pan err");
			return -2;
		}

		if (pan == null || pan.length() < 13) {
			LogUtils.error("inputPinExt pan err");
			return -2;
		}

		if (mAlgMode == AlgorithmModeEnum.DUKPT) {
			LogUtils.error("Not support dukpt");
			return -2;
		}

		// The wrapper translates the pad's -6 into -7004 and clears mExOnInputPinListener after
		// forwarding, which ends the isInputting() state for external entry.
		mExOnInputPinListener = new OnPinPadInputListener() {
			@Override
			public void onSendKey(byte key) {

			}

			@Override
			public void onInputResult(int retCode, byte[] pinBlock) {
				if (retCode == -6) {
					retCode = -7004;
				}

				listener.onInputResult(retCode, pinBlock);
				mExOnInputPinListener = null;
			}
		};

		// the 12 PAN digits before the check digit go into the last 6 bytes of the block
		System.arraycopy(ByteUtils.hexString2ByteArray(pan.substring(pan.length()-13, pan.length()-1)),
				0, panBlock, 2, 6);
		int result = mExternalPinPad.inputPinExt(mKeyIdx, mAlgMode, minLen, maxLen, panBlock,
				timeout, mExOnInputPinListener);
		LogUtils.debug("inputPinExt {}",result);
		return result;
	}

	/**
	 * Reads integer property "mode" from the classpath resource /assets/pinpad.properties. A
	 * missing file, a missing key or an empty value yields 0, which doOnStartGetPinPress treats as
	 * no override.
	 */
	private int getPinPadInterfaceMode() {
        try (InputStream is = this.getClass().getResourceAsStream("/assets/pinpad.properties")) {
            if (is != null) {
                Properties pros = new Properties();
                pros.load(is);
                String mode = pros.getProperty("mode");
                if (!TextUtils.isEmpty(mode)) {
                    return Integer.valueOf(mode);
                }
            }
        } catch (IOException | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Stops a PIN session: the timer first so no further tick runs, then the virtual-keyboard
     * surface, then hardware pin mode if a layout was set. The layout flag returns to false, so
     * each layout serves one session. With no timer, no virtual keyboard and no layout flag it
     * does nothing, which is why validation paths call it freely.
     */
    private void doOnFinishGetPinPress() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

        if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
            if (mPinControl != null) {
                mPinControl.exit_check();
                mPinControl.hide_surface();
                mPinControl.close_pincontrol();
            }
        }

		if (mIsHaveSetPinpadLayout) {
			Ddi.ddi_exit_pinMode();
			Ddi.ddi_key_close();
			mIsHaveSetPinpadLayout = false;
		}
	}

	/**
	 * Opens a PIN session. Minimum and maximum come from a sorted copy; for example {6, 4, 12}
	 * gives 4 and 12. ddi_pin_input starts device entry with the timeout, and its result is only
	 * logged.
	 */
	private void doOnStartGetPinPress(int[] pinLen, int timeout) {
		int[] supportPinLen = Arrays.copyOf(pinLen, pinLen.length);
        Arrays.sort(supportPinLen);
        int min = supportPinLen[0];
        int max = supportPinLen[Math.max(0, supportPinLen.length - 1)];
        LogUtils.debug("doOnStartGetPinPress min {}", min);
        LogUtils.debug("doOnStartGetPinPress max {}", max);
        int ret = Ddi.ddi_pin_input(min, max, timeout, 1);
		LogUtils.debug("ddi_pin_input return {}", ret);

        try {
			if (mKeyboardMode != null) {
				switch (mKeyboardMode) {
					case FIXED:
						Ddi.ddi_pin_set_random_mode(1);
						break;
					default:
						Ddi.ddi_pin_set_random_mode(0);
						break;
				}
			}
        } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
            LogUtils.error("ddi_pin_set_random_mode error: {}", e);
        }

		// With a custom layout the key device is opened so doOnFinishGetPinPress can close it. The
		// buffer is replaced so a new session never sees earlier keys.
		if (mIsHaveSetPinpadLayout) {
			Ddi.ddi_key_open();
		}

		mBuffer = new AutoIncreaseBuffer();
		if (Model.isVirtualPinPad()) {
            if (!mIsHaveSetPinpadLayout) {
                mPinControl = new PinControl();
                mPinControl.open_pincontrol();
                mPinControl.set_asterisk_count(min, max);
                // A non-zero "mode" property wins. Otherwise the ordinal of mViewMode is used if
                // it was set; for example a property of 0 and the second enum constant give view
                // mode 1.
                int viewMode = getPinPadInterfaceMode();
				if (viewMode == 0 && mViewMode != null) {
					viewMode = mViewMode.ordinal();
				}
				mPinControl.set_pinmode(viewMode);
                mPinControl.show_new_pad();
            }
        }
	}

	/**
	 * Internal entry counts as in progress only while both its listener and timer exist. An
	 * external entry counts while its wrapper listener is set.
	 */
	@Override
	public boolean isInputting() {
		try {
			return (mOnInputPinListener != null && mTimer != null) || (mExOnInputPinListener != null);
		} catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Tears down the session, then tells the internal listener -7004 and drops it. The public
	 * wrappers respond by cancelling device entry and passing -7004 on. For an external pad it
	 * also cancels the device and notifies the external wrapper.
	 */
	@Override
	public boolean cancelInput() {
        try {
            doOnFinishGetPinPress();
            if (mOnInputPinListener != null) {
                mOnInputPinListener.onInputResult(-7004);
                mOnInputPinListener = null;
            }

			if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
				LogUtils.debug("cancel ext pin pad");
				mExternalPinPad.extPinPadCancel();
				if (mExOnInputPinListener != null) {
					mExOnInputPinListener.onInputResult(-7004, null);
				}
			}
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
	}

	/**
	 * The module fills the whole array, so its length chooses how many random bytes come back. Any
	 * non-zero native result becomes -1.
	 */
	@Override
	public int getRandomNum(byte[] rand) {
		if (rand == null || rand.length == 0) {
			return -2;
		}
		try {
			int ret = Ddi.ddi_security_rand(rand.length, rand);
            return ret == 0 ? 0 : -1;
		} catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Encrypts a track image with the TD work key, leaving its last byte clear. DES needs at least
	 * 9 bytes: the 8 bytes before the last are replaced in a copy. For a 20-byte track, bytes 11
	 * to 18 are encrypted and the result is 20 bytes.
	 */
	@Override
	public byte[] encryptTrackData(int mKeyIdx, byte[] trackData, int trackDataLen) {
		byte[] enData = null;
		boolean sm4FF = false;

		try {
			if (mKeyIdx < 0 || trackData == null || trackData.length == 0
					|| trackData.length < trackDataLen || trackDataLen <= 0) {
				return null;
			}

			byte[] operatData = null;
			byte[] data = null;
			int idx = 0;

			switch (mAlgMode) {
				case DES:
					if (trackData.length < 9 || trackDataLen < 9
							|| trackData.length < trackDataLen) {
						return null;
					}
					data = Arrays.copyOfRange(trackData, 0, trackDataLen);
					idx = data.length - 9;
					operatData = Arrays.copyOfRange(data, idx, idx + 8);
					break;
				case SM4:
					data = Arrays.copyOfRange(trackData, 0, trackDataLen);
					// short track: all but the last byte, padded with 0xFF to one block
					if (data.length < 17) {
						operatData = new byte[16];
						Arrays.fill(operatData, (byte)0xFF);
						System.arraycopy(data, 0, operatData, 0, data.length - 1);
						sm4FF = true;
						break;
					}

					// Longer SM4 tracks replace the 16 bytes before the last byte in place, so the
					// output length matches the input.
					idx = data.length - 17;
					operatData = Arrays.copyOfRange(data, idx, idx + 16);
					break;
				default:
					return null;
			}

			// The current cipher mode applies through calcByWKey, so a CBC setting uses and clears
			// the one-shot IV.
			enData = calcByWKey(mKeyIdx, WorkKeyTypeEnum.TDKEY, operatData, operatData.length, CalcModeEnum.ENCRYPT);
			if (enData == null) {
				return null;
			}

			if (sm4FF) {
				byte[] encSm4Data = new byte[17];
				System.arraycopy(enData,0,encSm4Data,0, enData.length);
				encSm4Data[16] = data[data.length - 1];

				return encSm4Data;
			}

			System.arraycopy(enData,0,data,idx, enData.length);
			return data;
		} catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * DES MAC from ASCII hex. All 8-byte blocks of the zero-padded data are XORed, and the result
	 * becomes 16 uppercase hex characters. The first 8 characters are encrypted, XORed with the
	 * last 8 and encrypted again. The first 8 hex characters of that ciphertext are returned as
	 * ASCII bytes.
	 */
	private byte[] ecb(int mKeyIdx, byte[]data, DesKeyModeEnum keyMode) {
		if (data == null) {
			return null;
		}
		byte[] srcData = new byte[(data.length + 7) / 8 * 8];
		System.arraycopy(data, 0, srcData, 0, data.length);

		LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));

		byte[] tmpXor8 = new byte[8];
		for (int i = 0; i< srcData.length / 8; i++) {
			tmpXor8 = ByteUtils.xor8(tmpXor8, Arrays.copyOfRange(srcData, i*8, i*8+8));
			if (tmpXor8 == null) {
				return null;
			}
		}

		LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(tmpXor8));

		// For example an XOR result starting 12 AB becomes ASCII 31 32 41 42. The first encryption
		// covers characters 0 to 7 and the second step uses 8 to 15.
		byte[] block = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmpXor8).toUpperCase());
		LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(block));

		byte[] tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, Arrays.copyOfRange(block, 0, 8), 8,
                keyMode, CalcModeEnum.ENCRYPT);

		if (tmp != null) {
			LogUtils.debug("first 8 byte encrypt {}", ByteUtils.byteArray2HexString(tmp));
		} else {
			return null;
		}

		tmpXor8 = ByteUtils.xor8(tmp, Arrays.copyOfRange(block, 8, 16));
		if (tmpXor8 == null) {
			return null;
		}
		LogUtils.debug("xor last 8 byte {}", ByteUtils.byteArray2HexString(tmpXor8));

		// The first ciphertext is zeroed after use; tmp then receives the second encryption.
		Arrays.fill(tmp, (byte)0);

		tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, tmpXor8, 8,
                keyMode, CalcModeEnum.ENCRYPT);
		if (tmp != null) {
			LogUtils.debug("last 8 byte encrypt {}", ByteUtils.byteArray2HexString(tmp));
		} else {
			return null;
		}

		block = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmp).toUpperCase());
		LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(block));

		tmp = Arrays.copyOfRange(block, 0, 8);
		LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(tmp));

		return tmp;
	}

	/**
	 * SM4 form of ecb: 16-byte XOR blocks, 32 hex characters, two encryptions under the current
	 * cipher mode through calcByWKey. It returns 8 ASCII characters, the first half of the final
	 * hex string.
	 */
	private byte[] ecbSm4(int mKeyIdx, byte[] data) {
		if (data == null) {
			return null;
		}
		byte[] srcData = new byte[(data.length + 15) / 16 * 16];
		System.arraycopy(data, 0, srcData, 0, data.length);

		LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));

		byte[] tmpXor16 = new byte[16];
		for (int i = 0; i< srcData.length / 16; i++) {
			tmpXor16 = ByteUtils.xor16(tmpXor16, Arrays.copyOfRange(srcData, i*16, i*16+16));
			if (tmpXor16 == null) {
				return null;
			}
		}

		LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(tmpXor16));

		byte[] block = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmpXor16).toUpperCase());
		LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(block));

		byte[] tmp = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, Arrays.copyOfRange(block, 0, 16), 16,
                CalcModeEnum.ENCRYPT);

		if (tmp != null) {
			LogUtils.debug("first 16 byte encrypt {}", ByteUtils.byteArray2HexString(tmp));
		} else {
			return null;
		}

		tmpXor16 = ByteUtils.xor16(tmp, Arrays.copyOfRange(block, 16, 32));
		if (tmpXor16 == null) {
			return null;
		}
		LogUtils.debug("xor last 16 byte {}", ByteUtils.byteArray2HexString(tmpXor16));

		Arrays.fill(tmp, (byte)0);

		tmp = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, tmpXor16, 16,
                CalcModeEnum.ENCRYPT);
		if (tmp != null) {
			LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(tmp));
		} else {
			return null;
		}

		block = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmp).toUpperCase());
		LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(block));

		tmp = Arrays.copyOfRange(block, 0, 8);
		LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(tmp));

		return tmp;
	}

	/**
	 * DES CBC-MAC. Internally it first asks the module for a one-call CBC MAC and returns that
	 * 8-byte result if the call succeeds. Otherwise it chains E(previous XOR block) over the
	 * zero-padded data, starting from zeros. The external pad computes its own MAC from the padded
	 * data.
	 */
	private byte[] cbc(int mKeyIdx, byte[]data, DesKeyModeEnum keyMode) {
		byte[] srcData;
		if (data == null) {
			return null;
		}
		if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL) {
			byte[] result = new byte[8];
			int ret = ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum.CBC, mKeyIdx, WorkKeyTypeEnum.MACKEY, data, result);
			LogUtils.debug("ddi_innerkey_ioctl_calc_mac cbc ret:{}", ret);
			if (ret == 0) {
				return result;
			}

			// fall back to chaining single-block encryptions
			srcData = new byte[(data.length + 7) / 8 * 8];
			System.arraycopy(data, 0, srcData, 0, data.length);

			LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(srcData));

			byte[] tmp = new byte[8];
			for (int i = 0; i < srcData.length / 8; i++) {
				byte[] tmpXor8 = ByteUtils.xor8(tmp, Arrays.copyOfRange(srcData, i * 8, i * 8 + 8));
				if (tmpXor8 == null) {
					return null;
				}

				Arrays.fill(tmp, (byte) 0);
				tmp = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, tmpXor8, 8,
                        keyMode, CalcModeEnum.ENCRYPT);
			}

			if (tmp != null) {
				LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(tmp));
			} else {
				return null;
			}

			return tmp;
		} else {
			srcData = new byte[(data.length + 7) / 8 * 8];
			System.arraycopy(data, 0, srcData, 0, data.length);

			LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(srcData));

			return mExternalPinPad.calcMacE99(mKeyIdx, WorkKeyTypeEnum.MACKEY,
					srcData, srcData.length);
		}
	}

	/**
	 * SM4 CBC-MAC chained from a zero block through calcByWKey, so each block sees the current
	 * cipher mode. It returns only the first 8 bytes of the last 16-byte result.
	 */
	private byte[] cbcSm4(int mKeyIdx, byte[]data) {
		if (data == null) {
			return null;
		}
		byte[] srcData = new byte[(data.length + 15) / 16 * 16];
		System.arraycopy(data, 0, srcData, 0, data.length);

		LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));

		byte[] tmp = new byte[16];
		for (int i = 0; i< srcData.length / 16; i++) {
			byte[] tmpXor16 = ByteUtils.xor16(tmp, Arrays.copyOfRange(srcData, i*16, i*16+16));
			if (tmpXor16 == null) {
				return null;
			}
			Arrays.fill(tmp, (byte)0);

			tmp = calcByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, tmpXor16, 16,
                    CalcModeEnum.ENCRYPT);
		}

		if (tmp != null) {
			byte[] tmp1 = Arrays.copyOfRange(tmp, 0, 8);
			LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(tmp1));

			return tmp1;
		}

		return null;
	}


	/**
	 * Computes a PIN block on the pinpad device for the PIN just entered and returns the native
	 * result, or -7010 when the device cannot be opened. The local mAlgMode shadows the field and
	 * holds the native algorithm code.
	 */
	private int calculatePinBlock(AlgorithmModeEnum algorithmModeEnum, PinAlgorithmModeEnum pinModeEnum, int keyIndex, String cardNumber, byte[] pinBlock)
	{
		LogUtils.debug("calculatePinBlock AlgorithmMode:{} PinMode:{} keyIndex:{}", algorithmModeEnum, pinModeEnum, keyIndex);
		LogUtils.debug("calculatePinBlock cardNumber length:{}", cardNumber == null ? 0 : cardNumber.length());

		int nRet;
		int handle[] = new int[10];

		nRet = Ddi.ddi_pinpad_opendevice(0, handle);
		LogUtils.debug("ddi_pinpad_opendevice ret:{}", nRet);
		if (nRet != 0)
		{
			return -7010;
		}

		int mAlgMode = 0;
		int mPinMode = 0;

		// Native algorithm codes: DES 0, SM4 3, AES 4. Any other algorithm returns -2 before the
		// PIN-format word is built.
		switch(algorithmModeEnum){
			case DES:
				mAlgMode = 0;
				break;
			case SM4:
				mAlgMode = 3;
				break;
			case AES:
				mAlgMode = 4;
				break;
			default:
				return -2;
		}

		// Formats 1 to 4 put 1 to 4 into the second byte, and format 0, any other value or null
		// leaves it 0. For example SM4 with format 4 gives 0x80000403.
		if(pinModeEnum != null)
		{
			switch(pinModeEnum)
			{
				case ISO9564FMT1:
				{
					mPinMode = 0x00000100;
					break;
				}
				case ISO9564FMT2:
				{
					mPinMode = 0x00000200;
					break;
				}
				case ISO9564FMT3:
				{
					mPinMode = 0x00000300;
					break;
				}
				case ISO9564FMT4:
				{
					mPinMode = 0x00000400;
					break;
				}
				default:
				{
					mPinMode = 0x00000000;
					break;
				}
			}
		}

		// algorithm, PIN block format and the high flag bit combined into one mode word
		int tempAlgMode = 0x80000000 |
				mPinMode |
				mAlgMode;

		// The whole card number goes in as ASCII bytes; the device extracts what it needs. pLen
		// starts as the buffer capacity and is passed with the buffer to the native call.
		byte accnum[] = cardNumber.getBytes();

		int[] pLen = new int[1];
		pLen[0] = pinBlock.length;
		nRet = GeneralDdi.ddi_pinpad_getpinblock(handle[0], tempAlgMode, 0, keyIndex, accnum.length, accnum, pLen, pinBlock);

		LogUtils.debug("ddi_pinpad_getpinblock ret:{}", nRet);

		Ddi.ddi_pinpad_closedevice(0, handle);
		return nRet;
	}

    /**
     * XOR-then-encrypt MAC: all 8-byte blocks of the zero-padded data are XORed and the result is
     * encrypted once with the MAC key. For example 20 bytes pad to 24 and three blocks are XORed.
     * The keyMode chooses the key half or the whole key.
     */
    private byte[] mac9606(int mKeyIdx, byte[] data, DesKeyModeEnum keyMode) {
        if (data == null) {
            return null;
        }

        byte[] srcData;
        byte[] tmpXor8 = new byte[8];

        srcData = new byte[((data.length + 7) / 8) * 8];
        System.arraycopy(data, 0, srcData, 0, data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(srcData));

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

    /**
     * SM4 version of mac9606: 16-byte blocks are XORed, encrypted once through calcByWKey, and the
     * first 8 bytes are returned.
     */
    private byte[] mac9606Sm4(int mKeyIdx, byte[] data) {
        if (data == null) {
            return null;
        }

        byte[] srcData;
        byte[] tmpXor16 = new byte[16];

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

    /**
     * X9.19 MAC with the MAC work key. Internally it first tries the module's one-call X9.19
     * (algorithm 5). The fallback runs single-DES CBC with the left key half, then decrypts with
     * the right half and encrypts with the left. The external pad computes it from the padded
     * data.
     */
    private byte[] x919(int mKeyIdx, byte[] data) {
        if (data == null) {
            return null;
        }

        byte[] srcData;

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

            for (int i = 0; i < (srcData.length / 8); i++) {
                byte[] tmpXor8;

                tmpXor8 = ByteUtils.xor8(tmp8, Arrays.copyOfRange(srcData, i * 8, i * 8 + 8));

                if (tmpXor8 == null) {
                    return null;
                }

                Arrays.fill(tmp8, (byte) 0);
                tmp8 = desByWKey(mKeyIdx, WorkKeyTypeEnum.MACKEY, tmpXor8, tmpXor8.length, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);

                if (tmp8 == null) {
                    return null;
                }
            }
            // The final decrypt-then-encrypt runs only on a complete chain. A null from the
            // decryption is returned as null.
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
     * Asks the module for a MAC in one ioctl (command 9). The request is one algorithm byte, four
     * zero bytes, the 4-byte work-key slot, the 4-byte data length, then the data. For example 16
     * data bytes make a 29-byte request.
     */
    private int ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum modeEnum, int mKeyIdx, WorkKeyTypeEnum wKeyType, byte[] inData, byte[] outData) {
        int iRet = 0;
        int[] wlen = new int[1];

        // 64 spare bytes easily hold the 13-byte header in front of the data.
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

        buf[iRet++] = algorithmNo;
        buf[iRet++] = 0;
        buf[iRet++] = 0;
        buf[iRet++] = 0;
        buf[iRet++] = 0;

        //look up the stored key entry of the main key index
        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        dbUtils.close();
        // A missing master row returns -1, which the callers treat like any native failure and
        // answer by computing the MAC in software.
        if (keyBean == null) {
            return -1;
        }
        //java key index to sdk work key index
        int readIdx;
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

    /**
     * Null is ignored. The new value affects later key writes, encryptions, MACs and PIN blocks,
     * not keys already stored.
     */
    @Override
    public void setAlgorithmMode(AlgorithmModeEnum algMode) {
        if (algMode == null) {
            return;
        }

        mAlgMode = algMode;
    }

    /**
     * Null is ignored. Besides encryption, the mode decides whether PIN blocks, EPS commands and
     * DUKPT cipher injection use the IV.
     */
    @Override
    public void setCipherMode(CipherModeEnum cipherMode) {
        if (cipherMode == null) {
            return;
        }

        mCipherMode = cipherMode;
    }

    /**
     * Keeps the caller's array without copying. It is used by the next IV-consuming operation,
     * which usually sets it back to null; a null argument leaves any pending IV in place.
     */
    @Override
    public void setCipherInitializationVector(byte[] iv) {
        if (iv == null) {
            return;
        }

        mIv = iv;
    }

    /**
     * Stored only; it is applied when the next layout is set or the next PIN session starts.
     */
    @Override
    public void setPinKeyboardMode(PinKeyboardModeEnum keyboardMode) {
        if (keyboardMode == null) {
            return;
        }

        mKeyboardMode = keyboardMode;
    }

    /**
     * Besides storing the mode, which decides between backspace and full clear in the polling
     * loops, it pushes the setting to the device at once: CLEAR sends 0 and any other mode 1.
     */
    @Override
    public void setPinKeyboardClearMode(PinKeyboardClearModeEnum clearMode) {
        if (clearMode == null) {
            return;
        }

        mClearMode = clearMode;

        try {
            Ddi.ddi_pin_set_clear_mode(PinKeyboardClearModeEnum.CLEAR.equals(mClearMode) ? 0 : 1);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the virtual keyboard reads it. VISIBLE makes it redraw the asterisk count after each
     * change.
     */
    @Override
    public void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum maskMode) {
        if (maskMode == null) {
            return;
        }

        mMaskMode = maskMode;
    }

    /**
     * Read when a virtual keyboard opens, and only if the properties file sets no mode.
     */
    @Override
    public void setPinKeyboardViewMode(PinKeyboardViewModeEnum viewMode) {
        if (viewMode == null) {
            return;
        }

        mViewMode = viewMode;
    }

    /**
     * Null keeps the previous DUKPT algorithm; the default is DES.
     */
    @Override
    public void setDukptAlgorithmMode(DukptAlgorithmModeEnum algMode) {
        if (algMode != null) {
            dukptAlgorithmModeEnum = algMode;
        }
    }

    /**
     * Accepts null, which makes every AES-DUKPT operation fail until a type is set.
     */
    @Override
    public void setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum generateKeyType) {
        dukptAESGenerateKeyTypeEnum = generateKeyType;
    }

    /**
     * Injects a plain DUKPT key into index 0 to 19; 0 to 9 map to group 0 and 10 to 19 to group 1.
     * keyDataLen may not exceed the array. The new interface is required. The method returns 0 or
     * -1.
     */
    @Override
    public int dukptKeyInject(int mKeyIdx, DukptKeyTypeEnum keyType, byte[] keyData, int keyDataLen, byte[] ksn) {
        try {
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

            if (mKeyIdx < 10) {
                groupIdx = 0;
                keyIdx = mKeyIdx;
            } else {
                groupIdx = 1;
                keyIdx = mKeyIdx - 10;
            }

            int ksnLen = 10;
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                ksnLen = 12;
            }

            // The KSN is normalised to 10 bytes, or 12 for AES. A longer one keeps its first
            // bytes, and a shorter one is right-aligned after 0xFF fill; an 8-byte KSN becomes FF
            // FF followed by its 8 bytes.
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
                if (dukptAESGenerateKeyTypeEnum == null) {
                    LogUtils.error("DukptAESGenerateKeyTypeEnum is null");
                    return -1;
                }
                // The AES path receives the caller's raw KSN and the undivided group and key
                // indexes, not formatKsn.
                ret = DukptUtils.dukptKeyInject(groupIdx, keyIdx, keyType, keyData, keyDataLen, ksn, dukptAESGenerateKeyTypeEnum);
            } else {
                Ddi.ddi_dukpt_open();
                // Native key type: 0x02 for BDK and 0x01 for any other type. Only keyDataLen bytes
                // are sent, and the length is narrowed to a byte.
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
        // Injects an encrypted DUKPT key through pinpad device command 15. The ciphertext must be
        // exactly 16 or 24 bytes. dukptKeyIdx must be 0 to 19, and the new interface is required.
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

            // Byte 3 of the 4-byte mode tag is the decrypting key's algorithm: AES 4, SM4 3,
            // anything else 0.
            byte[] tag01 = new byte[4];
            Arrays.fill(tag01, (byte) 0);

            if (mAlgMode == AlgorithmModeEnum.AES) {
                tag01[3] = 0x04;
            } else if (mAlgMode == AlgorithmModeEnum.SM4) {
                tag01[3] = 0x03;
            } else {
                tag01[3] = 0x00;
            }

            // Byte 0 combines block mode and direction: ECB encrypt 0x00, ECB decrypt 0x80, CBC
            // encrypt 0x40, CBC decrypt 0xC0. A cipher mode that is neither returns -7999.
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

            // With no work-key type, decKeyIdx is sent as is. With a type, byte 2 of the mode tag
            // becomes 1, and the work slot stored in the master's row is sent instead. A missing
            // row gives -7001.
            int realIdx = decKeyIdx;
            if (workKeyTypeEnum != null) {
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
            // ECB, or CBC without an IV, sends an all-zero IV of 16 bytes for AES or SM4,
            // otherwise 8 bytes. The zero IV is also left in mIv. A caller's CBC IV of the wrong
            // block size returns -2.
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

            // The KSN is cut or 0xFF-padded to 10 bytes with the same rule as dukptKeyInject.
            int ksnLen = 10;
            byte[] formatKsn = new byte[ksnLen];
            if (ksn.length >= ksnLen) {
                System.arraycopy(ksn, 0, formatKsn, 0, ksnLen);
            } else {
                Arrays.fill(formatKsn, (byte) 0xFF);
                System.arraycopy(ksn, 0, formatKsn, ksnLen - ksn.length, ksn.length);
            }

            // The key tag is: type (0 BDK, 1 other), group, key in group, key length, ciphertext,
            // KSN length, KSN. With a 16-byte key that is 1+1+1+1+16+1+10 = 31 bytes.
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

            // Each entry is written as tag, 0 and a length byte, then the value. The first two
            // entries are placed by explicit offsets, and dataLen catches up after tag 2.
            int dataLen = 0;
            data[dataLen++] = 1; // tag01
            data[dataLen++] = 0;
            data[dataLen++] = (byte) tag01.length;
            System.arraycopy(tag01, 0, data, dataLen, tag01.length);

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
            // The 128-byte response buffer is not examined; only the command's return code decides
            // 0 or -1.
            ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], keyID, keyStep, dataLen, data, ReLen, ReData);
            LogUtils.debug("deal cmd ret:{}", ret);
            Ddi.ddi_pinpad_closedevice(0, devhandle);

            return ret == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();

            return -1;
        }
    }

    /**
     * Advances the DUKPT counter by one. Invalid indexes, the old interface and native failures
     * all return silently. AES uses the undivided index, the native path group and key in group.
     */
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

    /**
     * Returns the 10-byte current KSN of a native DUKPT key, or the AES variant from DukptUtils.
     * The native length output is discarded.
     */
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

    /**
     * Shorthand for ECB with no IV.
     */
    @Override
    public byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen) {
        return dukptEncrypt(mKeyIdx, keyMode, data, dataLen, DesAlgorithmModeEnum.ECB, null);
    }

    /**
     * DUKPT data encryption with an index from 0 to 19. Data is zero-padded to a multiple of 8 and
     * the result has the padded length; for example 13 bytes give 16. Native flags: ECB 0x00, any
     * other mode 0x01, request key 0x00, response key 0x01.
     */
    @Override
    public byte[] dukptEncrypt(int mKeyIdx, DukptKeyModeEnum keyMode, byte[] data, int dataLen, DesAlgorithmModeEnum desMode, byte[] iv) {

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

            LogUtils.debug("dukptAlgorithmModeEnum:{} dukptAESGenerateKeyTypeEnum:{}", dukptAlgorithmModeEnum, dukptAESGenerateKeyTypeEnum);

            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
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

    /**
     * Account-data encryption with a DUKPT key. The mode word ORs 0x10 for the response key and
     * 0x01 for any mode but ECB; response with CBC gives 0x11. The input is padded to a multiple
     * of 8, while the output buffer holds exactly dataLen bytes.
     */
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

    /**
     * PIN entry that produces an EPS-style PIN block bound to a 6-byte transaction number. The
     * block is 8 bytes taken from offset 3 of the device response.
     */
    @Override
    public int inputOnlinePinEps(int[] pinLen, int timeout, byte[] transactionISN, int mKeyIdx, OnPinPadInputListener listener) {

        try {
            if(transactionISN == null || transactionISN.length != 6
                    || pinLen == null || pinLen.length == 0
                    || timeout < 0
                    || mKeyIdx < 0
                    || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }

            if(mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                LogUtils.debug("keyIndex:{} TransactionISN:{}", mKeyIdx, ByteUtils.byteArray2HexString(transactionISN));
                return mExternalPinPad.inputOnlinePinEps(pinLen[0], pinLen[pinLen.length - 1], timeout, transactionISN, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        // The external pad's 8-byte result is encrypted again with the local PIN
                        // work key. The type is switched to INTERNAL so desByWKey uses the
                        // internal path, then switched back.
                        if(retCode == 0 && data != null && data.length == 8) {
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
                        // After entry the TPK slot comes from the master's row. A missing row
                        // outside DUKPT, or the old interface, ends the device session and reports
                        // -7999.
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

                        // Command 11 payload, each entry a tag, a 2-byte length and a value: tag 1
                        // holds 1, tag 2 holds 00 and the TPK slot, and tag 3 holds the cipher
                        // mode. Tag 4, the IV, is added only for CBC with a non-empty mIv, and tag
                        // 5 holds the 6-byte ISN.
                        int cmd_unid = 11;
                        int kek_num = 1;
                        byte[] data = new byte[512];

                        data[i++] = 0x01;
                        data[i++] = (byte) (0x00);
                        data[i++] = 0x01;
                        data[i++] = 0x01;
                        data[i++] = 0x02;
                        data[i++] = (byte) (0x00);
                        data[i++] = 0x02;
                        data[i++] = (byte) (0x00);
                        data[i++] = (byte) tpkIdx;
                        data[i++] = 0x03;
                        data[i++] = (byte) (0x00);
                        data[i++] = 0x01;
                        data[i++] = (byte) (mCipherMode == CipherModeEnum.CBC ? 0x01 : 0x00);
                        // mIv is read but not cleared here, so the same IV remains for the next
                        // operation.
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
                        System.arraycopy(transactionISN, 0, data, i, 6);
                        i += 6;
                        LogUtils.debug("kekLen:{} data:{}", i, ByteUtils.byteArray2HexString(data));
                        int[] out_len = new int[1];
                        byte[] tmpResult = new byte[128];
                        ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], cmd_unid, kek_num, i, data, out_len, tmpResult);
                        if (ret != 0) {
                            Ddi.ddi_pinpad_closedevice(0x00, devhandle);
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
                        System.arraycopy(tmpResult, 3, pinblock, 0, 8);
                        listener.onInputResult(0, pinblock);
                        return;
                    }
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

    /**
     * False when no external pad was created, or when the device-info query does not return 0.
     */
    @Override
    public boolean isExistExtPinPad() {
        return mExternalPinPad != null && (mExternalPinPad.extPinPadGetDeviceInfo() == 0);
    }

    /**
     * Uses mExternalPinPad directly, so initPinPad(EXTERNAL) or initExternalPinPadComm must have
     * created it first.
     */
    @Override
    public int externalPinPadDisp(int line, int starColumn, boolean isOpenLight, byte[] content) {
        return mExternalPinPad.pinPadDisp(line, starColumn, isOpenLight, content);
    }

    /**
     * Same precondition as externalPinPadDisp: the external pad object must exist.
     */
    @Override
    public String externalPinPadGetSn() {
        return mExternalPinPad.extPinPadGetSn();
    }

    /**
     * Signature capture on the external pad. Null signCode or listener returns -2; otherwise the
     * pad object must exist.
     */
    @Override
    public int elecSignature(String signCode, int timeout, OnSignatureListener listener) {
        LogUtils.error("Enter elecSignature");
        if(signCode == null) {
            return -2;
        } else if(listener == null) {
            return -2;
        }
        return mExternalPinPad.signature(signCode, timeout, listener);
    }

    /**
     * First step of the split EPS flow. After a confirmed entry it opens the pinpad device and
     * passes the handle array to the listener instead of a PIN block. The caller then uses
     * EpsCalPinBlock and must end with EpsClosePinpad. Failures report -7999 with a zeroed 10-int
     * array.
     */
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

    /**
     * Second EPS step. It needs the handle from EpsInputOnlinePin and at least 6 ISN bytes. It
     * sends the same command-11 payload as inputOnlinePinEps and returns the 8 bytes at offset 3.
     * It never closes the device, which EpsClosePinpad does.
     */
    @Override
    public byte[] EpsCalPinBlock(int mKeyIdx, int[] handlerId, byte[] transactionISN) {

        if (handlerId == null) {
            return null;
        }
        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
        dbUtils.close();
        // Unlike the one-step flow, a missing key row ends here even in DUKPT mode, and device PIN
        // entry is cancelled.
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
        data[index++] = (byte) (tpkIndex);
        data[index++] = 3;
        data[index++] = 0;
        data[index++] = 1;
        data[index++] = (byte) (mCipherMode == CipherModeEnum.CBC ? 1 : 0);//加密模式
        if (mCipherMode == CipherModeEnum.CBC) {
            if (mIv != null && mIv.length != 0) {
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
        System.arraycopy(transactionISN, 0, data, index, 6);
        index += 6;
        LogUtils.debug("kekLen:{} data:{}", index, ByteUtils.byteArray2HexString(data));
        int pindata_len = 1;
        byte[] pindata = new byte[128];
        int[] outlen = new int[1];
        int ret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], cmd_id, pindata_len, index, data, outlen, pindata);
        if (ret != 0) {
            int i = Ddi.ddi_pin_input_cancel();
            LogUtils.debug("ddi_pin_input_cancel result:{}", i);
            return null;
        }
        LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(pindata));
        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
        byte[] temp = new byte[8];
        System.arraycopy(pindata, 3, temp, 0, 8);
        return temp;
    }

    /**
     * Last EPS step: closes the device handle and cancels PIN entry. It returns 0 whatever those
     * two calls report, and -1 only for a null handle.
     */
    @Override
    public int EpsClosePinpad(int[] handlerId) {
        int mode = 0;
        int[] devhandle = handlerId;
        if (handlerId == null) {
            return -1;
        }
        int ret = Ddi.ddi_pinpad_closedevice(mode, devhandle);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
        int result = Ddi.ddi_pin_input_cancel();
        LogUtils.debug("ddi_pin_input_cancel result:{}", result);
        return 0;
    }

    /**
     * Polling engine for secure key-component and manager-password entry. It matches inputPin, but
     * without the 12-key limit, since components run to 0x30 keys. Confirm and cancel appear as
     * '\r' and 0x18, the same byte values as 13 and 24, and clear is 0xfe, which is -2 as a byte.
     */
    private int inputKeyComponentSecure(final int[] pinLenArray, int timeout, final OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);
            Arrays.sort(pinLenArray);
            if (listener == null) {
                doOnFinishGetPinPress();
                return -2;
            }
            if (isInputting()) {
                return -1;
            }
            mOnInputPinListener = listener;
            doOnStartGetPinPress(pinLenArray, timeout);
            mTimer = new Timer();

            final TimerTask waitInputTimerTask;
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
                                // On confirm the count must equal one of the allowed lengths, for
                                // example exactly 0x20 keys for a 32-character component.
                                // Otherwise the key is ignored and entry continues.
                                if (pinLenArray != null) {

                                    for (int i : pinLenArray) {
                                        pinLen = i;
                                        if (pinLen == mBuffer.toByteArray().length) {
                                            mPinControl.exit_check();
                                            mPinControl.hide_surface();
                                            LogUtils.debug("上报确认按键");
                                            doOnFinishGetPinPress();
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
                        // Native codes here: -3 means no key, -2 or 1 means timeout, -5 means
                        // cancel, 0 means a key was read, and any other value ends with -7999.
                        switch (ret) {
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
        // Sends the same 60-value rectangle layout as setPinpadLayout, in the same key order,
        // through SecureKeyEntryUtil for secure key entry. It returns the device's 10-byte
        // arrangement and marks the layout flag for one session.
        try {
            if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL) {

                if (pinpadLayout == null) {
                    return null;
                }

                int[] nativePinpadLayout = new int[60];
                int nativePinpadLayoutIndex = 0;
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
                nativePinpadLayout[nativePinpadLayoutIndex] = pinpadLayout.getKeyConfirm().bottom;

                int ret = SecureKeyEntryUtil.setPinpadLayout(2, nativePinpadLayout);
                if (ret != 0) {
                    return null;
                }
                try {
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
        // Prepares secure key entry for master slot keyIndex. COMPONENT_3 selects three components
        // and any other value two. The key length sets the presses per component: 0x10 for
        // LEN_ENUM_DES, 0x30 for the 24-byte variants, otherwise 0x20. The external pad returns
        // -2.
        if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL) {
            if (keyIndex < 0 || keyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -2;
            } else if (keyComponentNumEnum == null || secureKeyEntryLenEnum == null) {
                return -2;
            } else {
                int num;
                if (keyComponentNumEnum == KeyComponentNumEnum.COMPONENT_3) {
                    num = 3;
                } else {
                    num = 2;
                }

                if (secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES) {
                    mKeyComponentLen = 0x10;
                } else if (secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES_24 || secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_AES_24) {
                    mKeyComponentLen = 0x30;
                } else {
                    mKeyComponentLen = 0x20;
                }
                // Remembered for writeSecureEntryKey; keyTypeEnum itself goes to
                // SecureKeyEntryUtil unchecked.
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
        // Passes the mode to SecureKeyEntryUtil and returns its result. Null and the external pad
        // give -2.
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


    enum LocalEvent
    {
        NORMAL,
        CONFIRM,
        CANCEL,
        CLEAR,
        TIMEOUT,
        ERROR
    }

    /**
     * Manager password entry of exactly 8 keys through the secure polling engine. On success
     * SecureKeyEntryUtil checks the entered password in the given mode and that result is
     * reported. Otherwise secure entry is exited and the entry status is reported.
     */
    @Override
    public int inputSecureManagerPwd(final int timeout, final ManagerPwdInputMode managerPwdInputMode, final OnPinpadSecureManagerPwdListener listener)
    {
        try
        {
            if (PinPadTypeEnum.EXTERNAL == mPinPadTypeEnum)
            {
                return -2;
            }

            if (null == managerPwdInputMode || null == listener || timeout < 0)
            {
                doOnFinishGetPinPress();
                return -2;
            }

            final int[] supperLen = {8};

            return inputKeyComponentSecure(supperLen, timeout, new OnInputPinListener()
            {
                @Override
                public void onInputResult(int retCode)
                {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0)
                    {
                        int ret = SecureKeyEntryUtil.processManagerPassword(managerPwdInputMode);
                        // Device PIN entry is cancelled on both outcomes before the listener is
                        // called.
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputPasswordResult(ret);
                    } else
                    {
                        Ddi.ddi_pin_input_cancel();
                        SecureKeyEntryUtil.exitSecureKeyEntry();
                        listener.onInputPasswordResult(retCode);
                    }
                }

                @Override
                public void onSendKey(byte keyCode)
                {
                    listener.onSendKey(keyCode);
                }
            });

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e)
        {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Secure entry of one key component with exactly mKeyComponentLen presses, so
     * initPinPadSecureKeyEntry must run first. Component A is 1, B is 2 and any other mode 3. A
     * null KCV from processing reports -1 with no KCV.
     */
    @Override
    public int inputSecureKeyComponent(final int timeout, final KeyComponentInputMode keyComponentInputMode, final OnPinpadSecureKeyComponentEntryListener listener)
    {
        try
        {
            if (PinPadTypeEnum.EXTERNAL == mPinPadTypeEnum)
            {
                return -2;
            }

            if (null == keyComponentInputMode || null == listener || timeout < 0)
            {
                doOnFinishGetPinPress();
                return -2;
            }

            final int[] supperLen = {mKeyComponentLen};

            return inputKeyComponentSecure(supperLen, timeout, new OnInputPinListener()
            {
                @Override
                public void onInputResult(int retCode)
                {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0)
                    {
                        int ret = -1;
                        int keyComponentIdx;
                        if (keyComponentInputMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_A)
                        {
                            keyComponentIdx = 1;
                        } else if (keyComponentInputMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_B)
                        {
                            keyComponentIdx = 2;
                        } else
                        {
                            keyComponentIdx = 3;
                        }

                        byte[] kcv = SecureKeyEntryUtil.processKeyComponent(keyComponentIdx);
                        if (kcv != null)
                        {
                            ret = 0;
                        }
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputKeyComponentResult(ret, kcv);
                    } else
                    {
                        Ddi.ddi_pin_input_cancel();
                        SecureKeyEntryUtil.exitSecureKeyEntry();
                        listener.onInputKeyComponentResult(retCode, null);
                    }
                }

                @Override
                public void onSendKey(byte keyCode)
                {
                    listener.onSendKey(keyCode);
                }
            });

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e)
        {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Asks SecureKeyEntryUtil to process component index 0 and returns the KCV, or null. On
     * success it records the key in the database. The real index is derived from half of
     * mKeyComponentLen; for 0x20 that is length argument 16.
     */
    @Override
    public byte[] writeSecureEntryKey()
    {
        if (PinPadTypeEnum.EXTERNAL == mPinPadTypeEnum)
        {
            return null;
        }

        byte[] kcv = SecureKeyEntryUtil.processKeyComponent(0);

        if (kcv != null)
        {//写KEY成功
            // *******************store key to db**************************
            int mKeyRealIdx = PinPadUtils.getRealIndex(0, mKeyComponentLen / 2, mKeyIndex);
            DBUtils dbUtils = new DBUtils();
            dbUtils.addKey(new KeyBean(mKeyIndex, mKeyRealIdx, 0));
            dbUtils.close();
            // *******************************************************
        }

        return kcv;
    }


    /**
     * Leaves secure key entry and returns SecureKeyEntryUtil's result; no pinpad-type check
     * applies.
     */
    @Override
    public int exitPinPadSecureKeyEntryMode()
    {
        return SecureKeyEntryUtil.exitSecureKeyEntry();
    }


    /**
     * Injects a DUKPT key from a TR-31 block through pinpad device command 19, with transport key
     * ttkIndex. dukptKeyIndex must be below both MKEY_EXTERNAL_MAX_INDEX and 20. An unopened
     * device gives -7010, and a command failure gives -1.
     */
    @Override
    public int dukptKeyInjectWithTR31(int ttkIndex, int dukptKeyIndex, byte[] tr31Block)
    {
        if (tr31Block == null || tr31Block.length <= 0 || ttkIndex < 0 || dukptKeyIndex < 0)
        {
            return -2;
        }

        if (dukptKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || dukptKeyIndex >= 20)
        {
            return -7002;
        }

        int result;
        try
        {
            final int MODE = 0;

            //open pinpad
            int[] devHandle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0)
            {
                return -7010;
            }

            //build TR-31 injection command data
            byte[] data = new byte[512];
            int count = 0;
            data[count++] = 0x01;
            data[count++] = 0x00;
            data[count++] = 0x01;
            data[count++] = (byte) ttkIndex;

            data[count++] = 0x02;
            data[count++] = 0x00;
            data[count++] = 0x01;
            if (dukptKeyIndex < 10)
            {
                data[count++] = 0x00;
            }
            else
            {
                data[count++] = 0x01;
            }

            data[count++] = 0x03;
            data[count++] = 0x00;
            data[count++] = 0x01;
            if (dukptKeyIndex < 10)
            {
                data[count++] = (byte) dukptKeyIndex;
            }
            else
            {
                data[count++] = (byte) (dukptKeyIndex - 10);
            }

            // Tag 4 carries the block with a 2-byte length. The 15-byte header leaves 497 bytes in
            // the 512-byte buffer. A longer block makes the copy throw, which the catch below
            // turns into -1.
            data[count++] = 0x04;
            int keyDataLen = tr31Block.length;
            byte[] blockLen = ByteUtils.short2ByteArrayHigh((short) keyDataLen);
            data[count++] = (byte) blockLen[0];
            data[count++] = (byte) blockLen[1];
            System.arraycopy(tr31Block, 0, data, count, keyDataLen);
            count += keyDataLen;
            LogUtils.debug("injectIpekWithTR31 Len:{} data:{}", count, ByteUtils.byteArray2HexString(Arrays.copyOf(data, count)));

            // Empty response arrays are passed because only the command's return code is used.
            result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 19, 1, count, data, new int[]{}, new byte[]{});
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);

            ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e)
        {
            e.printStackTrace();
            return -1;
        }

        if (result == 0)
            return 0;
        else
            return -1;
    }


    /**
     * HMAC with master key mKeyIdx through pinpad device command 21. A missing row is accepted if
     * the module reports the key, in which case the row is added.
     */
    @Override
    public byte[] calHmac(int mKeyIdx, byte[] data)
    {
        if (data == null || data.length <= 0 || mKeyIdx < 0 || mKeyIdx > PinPadUtils.MKEY_EXTERNAL_MAX_INDEX)
        {
            return null;
        }

        try
        {
            final int MODE = 0;

            //check if mKeyIndex exists
            DBUtils dbUtils = new DBUtils();
            if (null == dbUtils.queryBymKeyIndex(mKeyIdx))
            {
                int result;
                Ddi.ddi_innerkey_open();
                result = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                Ddi.ddi_innerkey_close();
                if (result != 0)
                {
                    dbUtils.close();
                    return null;
                } else {
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                    KeyBean keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                    dbUtils.addKey(keyBean);
                }
            }
            dbUtils.close();

            int ret;
            //open pinpad
            int[] devHandle = new int[10];
            ret = Ddi.ddi_pinpad_opendevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0)
            {
                return null;
            }


            //build HMAC command data
            byte[] tmpData = new byte[512];
            // Entries are tag, 2-byte length, value: tag 1 holds the key index as one byte, tag 2
            // holds 0, and tag 3 holds the data. The 11-byte header leaves at most 501 data bytes
            // before the copy throws, which returns null.
            int count = 0;
            tmpData[count++] = 0x01;
            tmpData[count++] = 0x00;
            tmpData[count++] = 0x01;
            tmpData[count++] = (byte) mKeyIdx;  //Key Index

            tmpData[count++] = 0x02;
            tmpData[count++] = 0x00;
            tmpData[count++] = 0x01;
            tmpData[count++] = 0x00;

            int keyDataLen = data.length;
            tmpData[count++] = 0x03;
            byte[] blockLen = ByteUtils.short2ByteArrayHigh((short) keyDataLen);
            tmpData[count++] = (byte) blockLen[0];
            tmpData[count++] = (byte) blockLen[1];
            System.arraycopy(data, 0, tmpData, count, keyDataLen);
            count += keyDataLen;
            LogUtils.debug("HMAC Len:{} data:{}", count, ByteUtils.byteArray2HexString(Arrays.copyOf(tmpData, count)));

            byte tmpResult[] = new byte[256];
            int[] len = new int[1];
            int result = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 21, 1, count, tmpData, len, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
            if (result != 0)
            {
                LogUtils.debug("ddi_pin_input_cancel result:{}", result);
                Ddi.ddi_pinpad_closedevice(MODE, devHandle);
                return null;
            }
            LogUtils.debug("HAMC tmpResult {}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("HAMC len {}", len[0]);
            // The response starts with 3 bytes that are not part of the HMAC. The HMAC is the
            // remaining len-3 bytes, so a 35-byte response gives a 32-byte result, and 3 or fewer
            // bytes give null.
            if (len[0] <= 3)
            {
                Ddi.ddi_pinpad_closedevice(MODE, devHandle);
                return null;
            }
            byte[] hmac = new byte[len[0] - 3];
            System.arraycopy(tmpResult, 3, hmac, 0, len[0] - 3);

            ret = Ddi.ddi_pinpad_closedevice(MODE, devHandle);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);

            return hmac;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
