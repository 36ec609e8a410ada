package com.dorvovan.oaf.apiv3.device.pinpad;
import android.text.TextUtils;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.GeneralDdi;
import com.xinguodu.pincontrol.PinControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Timer;

class PinPadImpl implements PinPad {

    private PinPadTypeEnum mPinPadTypeEnum;
	private PinKeyboardModeEnum mKeyboardMode;
	private PinKeyboardViewModeEnum mViewMode;
	private OnInputPinListener mOnInputPinListener;
	private boolean mIsHaveSetPinpadLayout;
	private Timer mTimer;
	private PinControl mPinControl = null;
	private AutoIncreaseBuffer mBuffer;
	private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
	private ExternalPinPad mExternalPinPad;

    interface OnInputPinListener {
        void onSendKey(byte key);

        void onInputResult(int retCode);

    }


    @Override
	public int inputOfflinePin(int[] pinLen, int timeout, final OnPinPadInputListener listener) {
        try {
            if (listener != null && pinLen != null && pinLen.length != 0 && timeout >= 0) {
                if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                    // pinLen[0] and the last element are passed as min and max exactly as given,
                    // so for the external pad the array must already be in ascending order.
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
				// Invalid arguments still tear down any timer or pad UI left from an earlier entry
				// before -2 is returned.
				doOnFinishGetPinPress();
				return -2;
			}
		} catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
			e.printStackTrace();
			return -1;
		}
	}

	private OnPinPadInputListener mExOnInputPinListener;

	@Override
	public int inputPinExternal(int mKeyIdx, int minLen, int maxLen, String pan, int timeout, final OnPinPadInputListener listener) {
		byte[] panBlock = new byte[8];

		// Only the range ends are checked; minLen is not compared with maxLen.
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

		// This listener is kept in a field so that isInputting and cancelInput can see an external
		// entry in progress. It clears itself after delivering one result.
		mExOnInputPinListener = new OnPinPadInputListener() {
			@Override
			public void onSendKey(byte key) {

			}

			@Override
			public void onInputResult(int retCode, byte[] pinBlock) {
				// -6 from the external pad is reported as -7004, the same code cancelInput
				// delivers.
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
		// Example: PAN 4123456789012345 gives the substring 345678901234, so panBlock is 00 00 34
		// 56 78 90 12 34.
		int result = mExternalPinPad.inputPinExt(mKeyIdx, mAlgMode, minLen, maxLen, panBlock,
				timeout, mExOnInputPinListener);
		LogUtils.debug("inputPinExt {}",result);
		return result;
	}

	/**
	 * Returns the "mode" value from the bundled pinpad.properties. It returns 0 when the file, the
	 * key or the value is missing, or when an IOException or a missing native method occurs.
	 */
	private int getPinPadInterfaceMode() {
        try {
            InputStream is = this.getClass().getResourceAsStream("/assets/pinpad.properties");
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

    private void doOnFinishGetPinPress() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

        // The virtual pad UI is shown only when no custom layout was set, so it is torn down only
        // in that case.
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

	private void doOnStartGetPinPress(int[] pinLen, int timeout) {
		// Sorts a copy so the caller's array keeps its order. The callers shown guarantee at least
		// one element.
		int[] supportPinLen = Arrays.copyOf(pinLen, pinLen.length);
        Arrays.sort(supportPinLen);
        int min = supportPinLen[0];
        int max = supportPinLen[Math.max(0, supportPinLen.length - 1)];
        LogUtils.debug("doOnStartGetPinPress min {}", min);
        LogUtils.debug("doOnStartGetPinPress max {}", max);
        int ret = Ddi.ddi_pin_input(min, max, timeout, 1);
		LogUtils.debug("ddi_pin_input return {}", ret);

        try {
			// A null keyboard mode leaves the device's random mode unchanged. FIXED sends 1 and
			// every other mode sends 0.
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

		if (mIsHaveSetPinpadLayout) {
			Ddi.ddi_key_open();
		}

		mBuffer = new AutoIncreaseBuffer();
		if (Model.isVirtualPinPad()) {
            if (!mIsHaveSetPinpadLayout) {
                mPinControl = new PinControl();
                mPinControl.open_pincontrol();
                mPinControl.set_asterisk_count(min, max);
                int viewMode = getPinPadInterfaceMode();
				// A nonzero mode from the properties file takes precedence. Otherwise the enum
				// ordinal is used, so reordering PinKeyboardViewModeEnum changes the value sent to
				// the pad.
				if (viewMode == 0 && mViewMode != null) {
					viewMode = mViewMode.ordinal();
				}
				mPinControl.set_pinmode(viewMode);
                mPinControl.show_new_pad();
            }
        }
	}

	@Override
	public boolean isInputting() {
		try {
			// An entry counts as in progress when an internal listener has a live timer, or when
			// an external listener is still waiting for its result.
			return (mOnInputPinListener != null && mTimer != null) || (mExOnInputPinListener != null);
		} catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean cancelInput() {
        try {
            // Hardware and UI are released before the listener is told, so a callback that starts
            // a new entry does not find the old pad still open.
            doOnFinishGetPinPress();
            if (mOnInputPinListener != null) {
                mOnInputPinListener.onInputResult(-7004);
                // Cleared after notifying, so a second cancel does not report -7004 twice.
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

	@Override
	public int getRandomNum(byte[] rand) {
		if (rand == null || rand.length == 0) {
			return -2;
		}
		try {
			// Fills the whole array. Any nonzero device code is reported as -1.
			int ret = Ddi.ddi_security_rand(rand.length, rand);
            return ret == 0 ? 0 : -1;
		} catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
			e.printStackTrace();
			return -1;
		}
	}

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

			// DES encrypts the 8 bytes just before the last byte. Example: trackDataLen 20 gives
			// idx 11, so bytes 11..18 are encrypted and bytes 0..10 and 19 stay as they were. SM4
			// does the same with 16 bytes, so a length of 40 encrypts bytes 23..38.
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

					idx = data.length - 17;
					operatData = Arrays.copyOfRange(data, idx, idx + 16);
					break;
				default:
					return null;
			}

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
	 * All 8-byte blocks, zero-padded, are XORed together and the result is hex-encoded to 16 ASCII
	 * bytes. The first half is encrypted, then XORed with the second half and encrypted again. The
	 * value returned is the first 8 ASCII hex characters of that result. Example: 20 bytes of
	 * input are padded to 24, which gives 3 blocks.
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
	 * Same scheme as ecb, using 16-byte blocks and 32 ASCII bytes. The result is still only 8
	 * ASCII characters.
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

	private byte[] cbc(int mKeyIdx, byte[]data, DesKeyModeEnum keyMode) {
		byte[] srcData;
		if (data == null) {
			return null;
		}
		// The internal pad tries the device MAC first and only falls back to chaining single-block
		// encryptions when that call returns nonzero. The external pad receives zero-padded data.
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
	 * Chains 16-byte encryptions over zero-padded data and returns the first 8 bytes of the final
	 * block.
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
	 * Opens the pin pad, requests a PIN block under keyIndex and closes the device after the
	 * request. cardNumber and pinBlock must be non-null, and pinBlock's length is passed as the
	 * capacity.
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

		// This local shadows the field, so the algorithm comes only from the argument.
		int mAlgMode = 0;
		int mPinMode = 0;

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

		// A null format leaves the format bits at zero. Example: SM4 with ISO9564FMT1 gives
		// 0x80000000 | 0x100 | 3 = 0x80000103.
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

		byte accnum[] = cardNumber.getBytes();

		int[] pLen = new int[1];
		pLen[0] = pinBlock.length;
		nRet = GeneralDdi.ddi_pinpad_getpinblock(handle[0], tempAlgMode, 0, keyIndex, accnum.length, accnum, pLen, pinBlock);

		LogUtils.debug("ddi_pinpad_getpinblock ret:{}", nRet);

		Ddi.ddi_pinpad_closedevice(0, handle);
		return nRet;
	}
}
