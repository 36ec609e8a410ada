/*
 * Drives memory cards (cards without a processor) through the native Ddi interface. Each request
 * entity becomes the driver structure for its card family, and the driver's status becomes a small
 * integer or a byte-array result. Each operation except powerOff switches on a CardTypeEnum and
 * fills a StrAT24CXX, StrSle4442, StrSle4428, StrAT88CXX or IS23SC1604-style structure with
 * address, length, zone and a per-variant type value, then makes one Ddi call. A driver status of
 * 0 is success, -1 means a driver failure or a caught exception or linkage error, and -2 mostly
 * marks a null argument or a card type the operation rejects. None of the operations carries state
 * from one call to the next; each result depends only on its argument and the native driver.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.CardUtils;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.StrAT24CXX;
import com.xinguodu.ddiinterface.struct.StrAT88CXX;
import com.xinguodu.ddiinterface.struct.StrAT88CXXReadEc;
import com.xinguodu.ddiinterface.struct.StrAT88CXXVerify;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604ReadRc;
import com.xinguodu.ddiinterface.struct.StrIs23sc1604Verify;
import com.xinguodu.ddiinterface.struct.StrSle4428;
import com.xinguodu.ddiinterface.struct.StrSle4442;

import java.util.Arrays;

/**
 * 内存卡对象
 */
class MemoryCardHandlerImpl implements MemoryCardHandler {
    private Context mContext;
    /**
     * Physical slot number, resolved from the slot enum through CardUtils.getFactSlotNo when the
     * handler is built.
     */
    private int slot;

    /**
     * Keeps the context as given and converts the slot enum to its physical number once, for the
     * life of the handler.
     */
    MemoryCardHandlerImpl(Context context,CardSlotTypeEnum cardSlotTypeEnum) {
        mContext = context;
        slot = CardUtils.getFactSlotNo(cardSlotTypeEnum);
    }

    /**
     * Only AT88SC101, AT88SC102 and IS23SC1604 can be erased here. All three share StrIs23sc1604
     * and the same erase call and differ only in the type value 0, 1 or 2, with eraseLen carried
     * in the Le field. A null entity or any other card type gives -2, and a non-zero driver status
     * gives -1.
     */
    @Override
    public int earse(EraseEntity enity) {
        // Returning -2 rather than -1 lets a caller tell a missing argument apart from a card or
        // driver failure.
        if(enity == null)
            return -2;
        try {
            int ret = -1;
            StrIs23sc1604 read1604;
            // A null card type makes the enum switch throw NullPointerException, which the catch
            // below turns into -1 rather than -2.
            switch (enity.getCardType()) {
                case AT88SC101://AT88SC101
                    read1604 = new StrIs23sc1604();
                    read1604.setAddr(enity.getAddress());
                    read1604.setLe(enity.getEraseLen());
                    read1604.setZoneId(enity.getZone());
                    read1604.setType(0);
                    ret =  Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(read1604);
                    return  ret == 0 ? 0 :-1;
                case AT88SC102://AT88SC102
                    read1604 = new StrIs23sc1604();
                    read1604.setAddr(enity.getAddress());
                    read1604.setLe(enity.getEraseLen());
                    read1604.setZoneId(enity.getZone());
                    read1604.setType(1);
                    ret =  Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(read1604);
                    return  ret == 0 ? 0 :-1;
                case IS23SC1604://IS23SC1604
                    read1604 = new StrIs23sc1604();
                    read1604.setAddr(enity.getAddress());
                    read1604.setLe(enity.getEraseLen());
                    read1604.setZoneId(enity.getZone());
                    read1604.setType(2);
                    ret =  Ddi.ddi_iccpsam_ioctl_IS23SC1604_erase(read1604);
                    return  ret == 0 ? 0 :-1;
                // AT24Cxx, SLE4442, SLE4428, AT88SC153 and AT88SC1608 have no erase path, so they
                // land here with -2.
                default:
                    return -2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * There is no try/catch and the driver's return value is dropped. A linkage error or exception
     * from the native call therefore reaches the caller, which no other method in this class
     * allows.
     */
    @Override
    public void powerOff() {
        Ddi.ddi_iccpsam_ioctl_memory_poweroff();
    }

    /**
     * Allocates a buffer of the requested length and lets the driver fill it, with the byte count
     * written into length[0]. On status 0 it returns only that many bytes. Null comes back for a
     * null entity, an unsupported type, a driver failure or any caught error alike.
     */
    @Override
    public byte[] read(ReadEntity enity) {
        if(enity == null)
            return null;
        try {
            int ret = -1;
            byte[] data = null;
            // One-element array used as an out-parameter: the driver stores the number of bytes it
            // actually read in length[0].
            int[] length  = new int[1];
            StrAT24CXX read24;
            StrSle4442 read4442;
            StrSle4428 read4428;
            StrIs23sc1604 read1604;
            StrAT88CXX readAT88;
            switch (enity.getCardType()) {
                // AT24C01 through AT24C64 share StrAT24CXX and the AT24CXX read call, and differ
                // only in the type value, 0 to 6 in the order listed. No zone is set for this
                // family.
                case AT24C01:
                    // A negative readLen throws NegativeArraySizeException here, which the catch
                    // turns into a null result.
                    data = new byte[enity.getReadLen()];
                    read24 = new StrAT24CXX();
                    read24.setAddr(enity.getAddress());
                    read24.setType(0);
                    read24.setLe(enity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(read24,data,length);
                    break;
                case AT24C02:
                    data = new byte[enity.getReadLen()];
                    read24 = new StrAT24CXX();
                    read24.setAddr(enity.getAddress());
                    read24.setType(1);
                    read24.setLe(enity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(read24,data,length);
                    break;
                case AT24C04:
                    data = new byte[enity.getReadLen()];
                    read24 = new StrAT24CXX();
                    read24.setAddr(enity.getAddress());
                    read24.setType(2);
                    read24.setLe(enity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(read24,data,length);
                    break;
                case AT24C08:
                    data = new byte[enity.getReadLen()];
                    read24 = new StrAT24CXX();
                    read24.setAddr(enity.getAddress());
                    read24.setType(3);
                    read24.setLe(enity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(read24,data,length);
                    break;
                case AT24C16:
                    data = new byte[enity.getReadLen()];
                    read24 = new StrAT24CXX();
                    read24.setAddr(enity.getAddress());
                    read24.setType(4);
                    read24.setLe(enity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(read24,data,length);
                    break;
                case AT24C32:
                    data = new byte[enity.getReadLen()];
                    read24 = new StrAT24CXX();
                    read24.setAddr(enity.getAddress());
                    read24.setType(5);
                    read24.setLe(enity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(read24,data,length);
                    break;
                case AT24C64:
                    data = new byte[enity.getReadLen()];
                    read24 = new StrAT24CXX();
                    read24.setAddr(enity.getAddress());
                    read24.setType(6);
                    read24.setLe(enity.getReadLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_read(read24,data,length);
                    break;
                // For SLE4442 the entity's zone goes into the area field, which the override below
                // checks.
                case SLE4442:
                    data = new byte[enity.getReadLen()];
                    read4442 = new StrSle4442();
                    read4442.setAddr(enity.getAddress());
                    read4442.setLe(enity.getReadLen());
                    read4442.setArea(enity.getZone());
                    // Area 0x01 is always read from address 0 for 8 bytes, replacing the requested
                    // address and length. The buffer is then sized to those 8 bytes.
                    if (read4442.getArea() == 0x01) {
                        read4442.setAddr(0);
                        read4442.setLe(8);
                        data = new byte[8];
                    }
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_read(read4442,data,length);
                    break;
                // SLE4428 carries the entity's zone in its protect field rather than in a zone or
                // area field.
                case SLE4428:
                    data = new byte[enity.getReadLen()];
                    read4428 = new StrSle4428();
                    read4428.setAddr(enity.getAddress());
                    read4428.setLe(enity.getReadLen());
                    read4428.setProtect(enity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_read(read4428,data,length);
                    break;
                // AT88SC153 and AT88SC1608 use type 1 and 2 with the AT88SCXX read call, and the
                // zone is passed without conversion.
                case AT88SC153:
                    data = new byte[enity.getReadLen()];
                    readAT88 = new StrAT88CXX();
                    readAT88.setAddr(enity.getAddress());
                    readAT88.setLe(enity.getReadLen());
                    readAT88.setType(1);
                    readAT88.setZone(enity.getZone());
                    ret =  Ddi.ddi_iccpsam_ioctl_AT88SCXX_read(readAT88,data,length);
                    break;
                case AT88SC1608:
                    data = new byte[enity.getReadLen()];
                    readAT88 = new StrAT88CXX();
                    readAT88.setAddr(enity.getAddress());
                    readAT88.setLe(enity.getReadLen());
                    readAT88.setType(2);
                    readAT88.setZone(enity.getZone());
                    ret =  Ddi.ddi_iccpsam_ioctl_AT88SCXX_read(readAT88,data,length);
                    break;
                // AT88SC101, AT88SC102 and IS23SC1604 share the IS23SC1604 read call with type 0,
                // 1 and 2, the same values the erase method uses.
                case AT88SC101:
                    data = new byte[enity.getReadLen()];
                    read1604 = new StrIs23sc1604();
                    read1604.setAddr(enity.getAddress());
                    read1604.setLe(enity.getReadLen());
                    read1604.setZoneId(enity.getZone());
                    read1604.setType(0);
                    ret =  Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(read1604,data,length);
                    break;
                case AT88SC102:
                    data = new byte[enity.getReadLen()];
                    read1604 = new StrIs23sc1604();
                    read1604.setAddr(enity.getAddress());
                    read1604.setLe(enity.getReadLen());
                    read1604.setZoneId(enity.getZone());
                    read1604.setType(1);
                    ret =  Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(read1604,data,length);
                    break;
                case IS23SC1604:
                    data = new byte[enity.getReadLen()];
                    read1604 = new StrIs23sc1604();
                    read1604.setAddr(enity.getAddress());
                    read1604.setLe(enity.getReadLen());
                    read1604.setZoneId(enity.getZone());
                    read1604.setType(2);
                    ret =  Ddi.ddi_iccpsam_ioctl_IS23SC1604_read(read1604,data,length);
                    break;
                // Unknown types return before the log line, so only calls that reached the driver
                // are logged.
                default:
                    return null;
            }
            LogUtils.debug("read{}", ret);
            // Example: readLen 16 with the driver reporting 10 returns the first 10 bytes of data.
            // If length[0] exceeded the buffer, copyOfRange would pad with zero bytes, and a
            // negative count throws IllegalArgumentException, caught below as null.
            return ret == 0 ? Arrays.copyOfRange(data, 0, length[0]) : null;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the value the driver writes into length[0] when its status is 0. The SLE cards need
     * no parameters. The AT88 cards pass type, a byte index taken from the zone, and mode. The
     * IS23SC1604 family passes type, mode and zone through StrIs23sc1604ReadRc.
     */
    @Override
    public int readEC(ReadECEntity ecEntity) {
        if(ecEntity == null)
            return -2;
        try {
            int[] length      = new int[1];
            int  ret          = -1;

            switch (ecEntity.getCardType()) {
                case SLE4442:
                    ret =  Ddi.ddi_iccpsam_ioctl_sle4442_readec(length);
                    break;
                case SLE4428:
                    ret =  Ddi.ddi_iccpsam_ioctl_sle4428_readec(length);
                    break;
                case AT88SC153:
                    StrAT88CXXReadEc AT88SC153RC=new StrAT88CXXReadEc();
                    AT88SC153RC.setType(1);
                    // The byte cast keeps only the low 8 bits of the zone, so zone 257 becomes
                    // index 1 and zone 300 becomes 44.
                    AT88SC153RC.setIndex((byte)(ecEntity.getZone()));
                    AT88SC153RC.setMode(ecEntity.getMode());
                    ret =  Ddi.ddi_iccpsam_ioctl_AT88SCXX_readec(AT88SC153RC,length);
                    break;
                case AT88SC1608:
                    StrAT88CXXReadEc AT88SC1608RC=new StrAT88CXXReadEc();
                    AT88SC1608RC.setType(2);
                    AT88SC1608RC.setIndex((byte)(ecEntity.getZone()));
                    AT88SC1608RC.setMode(ecEntity.getMode());
                    ret =  Ddi.ddi_iccpsam_ioctl_AT88SCXX_readec(AT88SC1608RC,length);
                    break;
                case AT88SC101:
                    // This family takes the zone as an int through setZone, so no truncation
                    // happens on this path.
                    StrIs23sc1604ReadRc  AT88SC101RC=new StrIs23sc1604ReadRc();
                    AT88SC101RC.setType(0);
                    AT88SC101RC.setMode(ecEntity.getMode());
                    AT88SC101RC.setZone(ecEntity.getZone());
                    ret =  Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(AT88SC101RC,length);
                    break;
                case AT88SC102:
                    StrIs23sc1604ReadRc  AT88SC102RC=new StrIs23sc1604ReadRc();
                    AT88SC102RC.setType(1);
                    AT88SC102RC.setMode(ecEntity.getMode());
                    AT88SC102RC.setZone(ecEntity.getZone());
                    ret =  Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(AT88SC102RC,length);
                    break;
                case IS23SC1604:
                    StrIs23sc1604ReadRc  AT88SC1604RC=new StrIs23sc1604ReadRc();
                    AT88SC1604RC.setType(2);
                    AT88SC1604RC.setMode(ecEntity.getMode());
                    AT88SC1604RC.setZone(ecEntity.getZone());
                    ret =  Ddi.ddi_iccpsam_ioctl_IS23SC1604_readec(AT88SC1604RC,length);
                    break;
                // The AT24Cxx cards have no EC path and are rejected with -2 before any driver
                // call.
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                // Reached only by enum values not named above, and reported as -1, the same code
                // as a driver failure.
                default:
                    ret = -1;
                    break;
            }
            // On success the driver's count itself is the result, so 0 is a valid count here and
            // not merely a status; a non-zero driver status gives -1.
            return ret == 0 ? length[0]:-1;
        } catch (final Exception e) {
            e.printStackTrace();
        } catch (final NoSuchMethodError e) {
            e.printStackTrace();
        } catch (final UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * A null type gives -2 and the AT24Cxx cards give -2. AT88SC153 and AT88SC1608 pass byte 0 and
     * 1, not the 1 and 2 their structures carry in the other methods. AT88SC101, AT88SC102 and
     * IS23SC1604 share one reset call without arguments, so the driver call does not tell them
     * apart.
     */
    @Override
    public int reset(CardTypeEnum type) {
        if(type == null)
            return -2;
        int ret = -1;
        try {
            switch (type) {
                case SLE4442:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_reset();
                    break;
                case SLE4428:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_reset();
                    break;
                case AT88SC153:
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_reset((byte)0);
                    break;
                case AT88SC1608:
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_reset((byte)1);
                    break;
                case AT88SC101:
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_reset();
                    break;
                case AT88SC102:
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_reset();
                    break;
                case IS23SC1604:
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_reset();
                    break;
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                default:
                    ret = -1;
                    break;
            }
            return ret == 0 ? 0:-1;
        } catch (final Exception ex) {
            ex.printStackTrace();
        } catch (final NoSuchMethodError ex) {
            ex.printStackTrace();
        } catch (final UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Sends the entity's password bytes through the driver's updatesc call for the card family and
     * returns 0 or -1, with -2 for a null entity or an AT24Cxx card. Zone and mode are ignored for
     * SLE4442 and SLE4428, which pass only the password.
     */
    @Override
    public int updateEC(UpdateECEntity ecEntity) {
        if(ecEntity == null)
            return -2;
        int ret = -1;
        StrAT88CXXVerify writeAT88;
        StrIs23sc1604Verify write1604;
        try {
            switch (ecEntity.getCardType()) {
                case SLE4442:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_updatesc(ecEntity.getPwd());
                    break;
                case SLE4428:
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_updatesc(ecEntity.getPwd());
                    break;
                case AT88SC153:
                    writeAT88=new StrAT88CXXVerify();
                    writeAT88.setType(1);
                    // The same byte truncation as in readEC applies: only the low 8 bits of the
                    // zone reach the index field.
                    writeAT88.setIndex((byte)(ecEntity.getZone()));
                    writeAT88.setMode(ecEntity.getMode());
                    writeAT88.setKey(ecEntity.getPwd());
                    ret =  Ddi.ddi_iccpsam_ioctl_AT88SCXX_updatesc(writeAT88);
                    break;
                case AT88SC1608:
                    writeAT88=new StrAT88CXXVerify();
                    writeAT88.setType(2);
                    writeAT88.setIndex((byte)(ecEntity.getZone()));
                    writeAT88.setMode(ecEntity.getMode());
                    writeAT88.setKey(ecEntity.getPwd());
                    ret =  Ddi.ddi_iccpsam_ioctl_AT88SCXX_updatesc(writeAT88);
                    break;
                case AT88SC101:
                    // The IS23SC1604 family takes key, mode and zone through StrIs23sc1604Verify,
                    // the same structure the verify method fills for these cards.
                    write1604=new StrIs23sc1604Verify();
                    write1604.setKey(ecEntity.getPwd());
                    write1604.setMode(ecEntity.getMode());
                    write1604.setZone(ecEntity.getZone());
                    write1604.setType(0);
                    ret =  Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(write1604);
                    break;
                case AT88SC102:
                    write1604=new StrIs23sc1604Verify();
                    write1604.setKey(ecEntity.getPwd());
                    write1604.setMode(ecEntity.getMode());
                    write1604.setZone(ecEntity.getZone());
                    write1604.setType(1);
                    ret =  Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(write1604);
                    break;
                case IS23SC1604:
                    write1604=new StrIs23sc1604Verify();
                    write1604.setKey(ecEntity.getPwd());
                    write1604.setMode(ecEntity.getMode());
                    write1604.setZone(ecEntity.getZone());
                    write1604.setType(2);
                    ret =  Ddi.ddi_iccpsam_ioctl_IS23SC1604_updatesc(write1604);
                    break;
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                default:
                    ret = -1;
                    break;
            }
            return ret == 0 ? 0:-1;
        } catch (final Exception ex) {
            ex.printStackTrace();
        } catch (final NoSuchMethodError ex) {
            ex.printStackTrace();
        } catch (final UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Presents the entity's password to the card through the family's verify call. Zone and mode
     * are read once before the switch and used by the AT88 and IS23SC1604 branches. On status 0 it
     * returns the value the driver writes into outlen[0], not a fixed 0.
     */
    @Override
    public int verify(VerifyEntity ecEntity) {
        if(ecEntity == null)
            return -2;
        int ret = -1;
        try {
            int[] outlen   = new int[1];
            StrAT88CXXVerify    verAt88;
            StrIs23sc1604Verify ver1604;

            int zone = ecEntity.getZone();
            byte mode = ecEntity.getMode();
            switch (ecEntity.getCardType()) {
                // The braces only open a scope; the break after the block ends the case.
                case SLE4442: {
                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_verify(ecEntity.getPwd(), outlen);
                }
                break;
                case SLE4428: {
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_verify(ecEntity.getPwd(), outlen);
                }
                break;
                case AT88SC153:
                    // AT88SC153 and AT88SC1608 use type 1 and 2 here, matching read, readEC and
                    // updateEC, and the zone is cut to a byte index.
                    verAt88 = new StrAT88CXXVerify();
                    verAt88.setType(1);
                    verAt88.setIndex((byte)(zone));
                    verAt88.setMode(mode);
                    verAt88.setKey(ecEntity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_verify(verAt88, outlen);
                    break;
                case AT88SC1608:
                    verAt88 = new StrAT88CXXVerify();
                    verAt88.setType(2);
                    verAt88.setIndex((byte)(zone));
                    verAt88.setMode(mode);
                    verAt88.setKey(ecEntity.getPwd());
                    ret = Ddi.ddi_iccpsam_ioctl_AT88SCXX_verify(verAt88, outlen);
                    break;
                case AT88SC101:
                    ver1604 = new StrIs23sc1604Verify();
                    ver1604.setKey(ecEntity.getPwd());
                    ver1604.setMode(mode);
                    ver1604.setZone(zone);
                    ver1604.setType(0);
                    ret = Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(ver1604, outlen);
                    break;
                case AT88SC102:
                    ver1604=new StrIs23sc1604Verify();
                    ver1604.setKey(ecEntity.getPwd());
                    ver1604.setMode(mode);
                    ver1604.setZone(zone);
                    ver1604.setType(1);
                    ret =  Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(ver1604,outlen);
                    break;
                case IS23SC1604:
                    ver1604=new StrIs23sc1604Verify();
                    ver1604.setKey(ecEntity.getPwd());
                    ver1604.setMode(mode);
                    ver1604.setZone(zone);
                    ver1604.setType(2);
                    ret =  Ddi.ddi_iccpsam_ioctl_IS23SC1604_verify(ver1604,outlen);
                    break;
                case AT24C01:
                case AT24C02:
                case AT24C04:
                case AT24C08:
                case AT24C16:
                case AT24C32:
                case AT24C64:
                    return -2;
                default:
                    ret = -1;
                    break;
            }
            // Example: status 0 with outlen[0] set to 3 returns 3, while any non-zero status
            // returns -1 whatever outlen holds.
            return ret == 0 ? outlen[0]:-1;
        } catch (final Exception ex) {
            ex.printStackTrace();
        } catch (final NoSuchMethodError ex) {
            ex.printStackTrace();
        } catch (final UnsatisfiedLinkError ex) {
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Allocates no buffer: the caller's writeData goes to the driver as given, and writeLen is
     * sent both in the structure's Le field and as a separate argument. The length of writeData is
     * not compared with writeLen in this method. A successful status gives 0.
     */
    @Override
    public int write(WriteEntity enity) {
        if(enity == null)
            return -2;
        try {
            int ret = -1;
            StrAT24CXX read24;
            StrSle4442 read4442;
            StrSle4428 read4428;
            StrIs23sc1604 read1604;
            StrAT88CXX readAT88;
            switch (enity.getCardType()) {
                // The AT24C01 to AT24C64 type values 0 to 6 match the read method, so reads and
                // writes for the same card use the same structure settings.
                case AT24C01:
                    read24 = new StrAT24CXX();
                    read24.setAddr(enity.getAddress());
                    read24.setType(0);
                    read24.setLe(enity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(read24,enity.getWriteData(),enity.getWriteLen());
                    break;
                case AT24C02:
                    read24 = new StrAT24CXX();
                    read24.setAddr(enity.getAddress());
                    read24.setType(1);
                    read24.setLe(enity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(read24,enity.getWriteData(),enity.getWriteLen());
                    break;
                case AT24C04:
                    read24 = new StrAT24CXX();
                    read24.setAddr(enity.getAddress());
                    read24.setType(2);
                    read24.setLe(enity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(read24,enity.getWriteData(),enity.getWriteLen());
                    break;
                case AT24C08:
                    read24 = new StrAT24CXX();
                    read24.setAddr(enity.getAddress());
                    read24.setType(3);
                    read24.setLe(enity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(read24,enity.getWriteData(),enity.getWriteLen());
                    break;
                case AT24C16:
                    read24 = new StrAT24CXX();
                    read24.setAddr(enity.getAddress());
                    read24.setType(4);
                    read24.setLe(enity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(read24,enity.getWriteData(),enity.getWriteLen());
                    break;
                case AT24C32:
                    read24 = new StrAT24CXX();
                    read24.setAddr(enity.getAddress());
                    read24.setType(5);
                    read24.setLe(enity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(read24,enity.getWriteData(),enity.getWriteLen());
                    break;
                case AT24C64:
                    read24 = new StrAT24CXX();
                    read24.setAddr(enity.getAddress());
                    read24.setType(6);
                    read24.setLe(enity.getWriteLen());
                    ret = Ddi.ddi_iccpsam_ioctl_AT24CXX_write(read24,enity.getWriteData(),enity.getWriteLen());
                    break;
                // Unlike read, SLE4442 writes have no area-0x01 override, so the requested address
                // and length reach the driver unchanged.
                case SLE4442:
                    read4442 = new StrSle4442();
                    read4442.setAddr(enity.getAddress());
                    read4442.setLe(enity.getWriteLen());
                    read4442.setArea(enity.getZone());

                    ret = Ddi.ddi_iccpsam_ioctl_sle4442_write(read4442,enity.getWriteData(),enity.getWriteLen());
                    break;
                // As in read, the SLE4428 zone goes into the protect field.
                case SLE4428:
                    read4428 = new StrSle4428();
                    read4428.setAddr(enity.getAddress());
                    read4428.setLe(enity.getWriteLen());
                    read4428.setProtect(enity.getZone());
                    ret = Ddi.ddi_iccpsam_ioctl_sle4428_write(read4428,enity.getWriteData(),enity.getWriteLen());
                    break;
                // The AT88 write sets the zone before the type; the order of setters does not
                // affect the structure sent to the driver.
                case AT88SC153:
                    readAT88 = new StrAT88CXX();
                    readAT88.setAddr(enity.getAddress());
                    readAT88.setLe(enity.getWriteLen());
                    readAT88.setZone(enity.getZone());
                    readAT88.setType(1);
                    ret =  Ddi.ddi_iccpsam_ioctl_AT88SCXX_write(readAT88,enity.getWriteData(),enity.getWriteLen());
                    break;
                case AT88SC1608:
                    readAT88 = new StrAT88CXX();
                    readAT88.setAddr(enity.getAddress());
                    readAT88.setLe(enity.getWriteLen());
                    readAT88.setZone(enity.getZone());
                    readAT88.setType(2);
                    ret =  Ddi.ddi_iccpsam_ioctl_AT88SCXX_write(readAT88,enity.getWriteData(),enity.getWriteLen());
                    break;
                case AT88SC101:
                    read1604 = new StrIs23sc1604();
                    read1604.setAddr(enity.getAddress());
                    read1604.setLe(enity.getWriteLen());
                    read1604.setZoneId(enity.getZone());
                    read1604.setType(0);
                    ret =  Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(read1604,enity.getWriteData(),enity.getWriteLen());
                    break;
                case AT88SC102:
                    read1604 = new StrIs23sc1604();
                    read1604.setAddr(enity.getAddress());
                    read1604.setLe(enity.getWriteLen());
                    read1604.setZoneId(enity.getZone());
                    read1604.setType(1);
                    ret =  Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(read1604,enity.getWriteData(),enity.getWriteLen());
                    break;
                case IS23SC1604:
                    read1604 = new StrIs23sc1604();
                    read1604.setAddr(enity.getAddress());
                    read1604.setLe(enity.getWriteLen());
                    read1604.setZoneId(enity.getZone());
                    read1604.setType(2);
                    ret =  Ddi.ddi_iccpsam_ioctl_IS23SC1604_write(read1604,enity.getWriteData(),enity.getWriteLen());
                    break;
                // Unlike erase and the EC, reset and verify methods, an unsupported type here
                // returns -1, the same code as a driver failure.
                default:
                    return -1;
            }
            // Logs the raw driver status before it is reduced to 0 or -1, so the log keeps the
            // specific code the caller never sees.
            LogUtils.debug("write{}", ret);
            return ret ==0 ? 0 :-1;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return -1;
    }
}
