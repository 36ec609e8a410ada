package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.xinguodu.ddiinterface.Ddi;
import java.util.Arrays;

class PinPadImpl implements PinPad
{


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
     * Component length in characters. Halved when the real key index is computed.
     */
    private int mKeyComponentLen = 32;  //组件长度
    private int mKeyIndex = 0; //组件密钥索引
    private PinPadTypeEnum mPinPadTypeEnum;


    /**
     * onInputResult gets 0 on success and an error code otherwise. onSendKey forwards each key
     * code as it is pressed.
     */
    interface OnInputPinListener
    {
        void onInputResult(int retCode);
        void onSendKey(byte keyCode);
    }

    @Override
    public int inputSecureManagerPwd(final int timeout, final ManagerPwdInputMode managerPwdInputMode, final OnPinpadSecureManagerPwdListener listener)
    {
        try
        {
            if (PinPadTypeEnum.EXTERNAL == mPinPadTypeEnum)
            {
                return -2;
            }

            // Invalid arguments call doOnFinishGetPinPress before returning -2. The external pad
            // check above returns -2 without it.
            if (null == managerPwdInputMode || null == listener || timeout < 0)
            {
                doOnFinishGetPinPress();
                return -2;
            }

            // Fixed length 8 is passed in a one-element array, the same form the component path
            // uses for mKeyComponentLen.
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
                        // Any mode other than A or B is treated as component 3.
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


    @Override
    public byte[] writeSecureEntryKey()
    {
        if (PinPadTypeEnum.EXTERNAL == mPinPadTypeEnum)
        {
            return null;
        }

        byte[] kcv = SecureKeyEntryUtil.processKeyComponent(0);

        // The key is recorded in the database only when the chip returned a KCV. A null KCV is
        // passed on to the caller with nothing stored.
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


    @Override
    public int exitPinPadSecureKeyEntryMode()
    {
        return SecureKeyEntryUtil.exitSecureKeyEntry();
    }


    @Override
    public int dukptKeyInjectWithTR31(int ttkIndex, int dukptKeyIndex, byte[] tr31Block)
    {
        if (tr31Block == null || tr31Block.length <= 0 || ttkIndex < 0 || dukptKeyIndex < 0)
        {
            return -2;
        }

        // Index 20 and above is refused even when the external maximum is larger, because the bank
        // and slot encoding below only covers 0 to 19.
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
            // Tags 0x02 and 0x03 split the DUKPT index into a bank and a slot of ten; for example,
            // index 13 sends bank 1 and slot 3, and index 4 sends bank 0 and slot 4.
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

            data[count++] = 0x04;
            int keyDataLen = tr31Block.length;
            byte[] blockLen = ByteUtils.short2ByteArrayHigh((short) keyDataLen);
            data[count++] = (byte) blockLen[0];
            data[count++] = (byte) blockLen[1];
            System.arraycopy(tr31Block, 0, data, count, keyDataLen);
            count += keyDataLen;
            LogUtils.debug("injectIpekWithTR31 Len:{} data:{}", count, ByteUtils.byteArray2HexString(Arrays.copyOf(data, count)));

            // The device is closed whatever this returns. Any nonzero result is reduced to -1
            // below, so the caller never sees the device's own error code.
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


    @Override
    public byte[] calHmac(int mKeyIdx, byte[] data)
    {
        // The bound is inclusive: MKEY_EXTERNAL_MAX_INDEX itself passes here.
        if (data == null || data.length <= 0 || mKeyIdx < 0 || mKeyIdx > PinPadUtils.MKEY_EXTERNAL_MAX_INDEX)
        {
            return null;
        }

        try
        {
            final int MODE = 0;

            //check if mKeyIndex exists
            DBUtils dbUtils = new DBUtils();
            // A key missing from the database but present in the secure chip is recorded with a
            // real index equal to its logical index, so later lookups find it without another chip
            // check.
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
            // Every return after a successful open closes the device first.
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
            // The first three response bytes come before the HMAC. A length of 3 or less means no
            // HMAC bytes, so null is returned after closing the device.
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
