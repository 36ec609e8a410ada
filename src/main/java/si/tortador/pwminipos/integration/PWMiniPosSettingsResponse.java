/*
 * Carries the companion app's configuration back to the caller as a Parcelable of nine string
 * fields, read by PWMiniPosIntegration.GetResponseRetrieveSettings from the result Intent. The
 * writer and the reading constructor walk the fields in one fixed order that differs from the
 * declaration order. A Parcel stores values by position only, so both sides, and the other app's
 * copy of this class, must list the fields identically.
 */
package si.tortador.pwminipos.integration;

import android.os.Parcel;
import android.os.Parcelable;

public class PWMiniPosSettingsResponse implements Parcelable {

    public String getAPIKey() {
        return APIKey;
    }

    public void setAPIKey(String APIKey) {
        this.APIKey = APIKey;
    }

    public String getCompanyName() {
        return CompanyName;
    }

    public void setCompanyName(String companyName) {
        CompanyName = companyName;
    }

    public String getMiniPOSAppVersion() {
        return MiniPOSAppVersion;
    }

    public void setMiniPOSAppVersion(String miniPOSAppVersion) {
        MiniPOSAppVersion = miniPOSAppVersion;
    }

    public String getMobileDeviceID() {
        return MobileDeviceID;
    }

    public void setMobileDeviceID(String mobileDeviceID) {
        MobileDeviceID = mobileDeviceID;
    }

    public String getReaderBTDevice() {
        return ReaderBTDevice;
    }

    public void setReaderBTDevice(String readerBTDevice) {
        ReaderBTDevice = readerBTDevice;
    }

    public String getReaderType() {
        return ReaderType;
    }

    public void setReaderType(String readerType) {
        ReaderType = readerType;
    }

    public String getPrinterBTDevice() {
        return PrinterBTDevice;
    }

    public void setPrinterBTDevice(String printerBTDevice) {
        PrinterBTDevice = printerBTDevice;
    }

    public String getPrinterType() {
        return PrinterType;
    }

    public void setPrinterType(String printerType) {
        PrinterType = printerType;
    }

    public String getTerminalDeviceID() {
        return TerminalDeviceID;
    }

    public void setTerminalDeviceID(String terminalDeviceID) {
        TerminalDeviceID = terminalDeviceID;
    }

    /**
     * Every field starts null and stays null unless set. writeString and readString carry null
     * through, so unset values arrive as null rather than as empty strings.
     */
    private String ReaderType;
    private String ReaderBTDevice;
    private String PrinterType;
    private String PrinterBTDevice;
    private String CompanyName;
    private String APIKey;
    private String MobileDeviceID;
    private String TerminalDeviceID;
    private String MiniPOSAppVersion;

    /**
     * Android looks up this static field by name to rebuild instances when the Intent extra is
     * read, and newArray serves array-typed parcel reads.
     */
    public static final Creator<PWMiniPosSettingsResponse> CREATOR = new Creator<PWMiniPosSettingsResponse>() {
        @Override
        public PWMiniPosSettingsResponse createFromParcel(Parcel in) {
            return new PWMiniPosSettingsResponse(in);
        }

        @Override
        public PWMiniPosSettingsResponse[] newArray(int size) {
            return new PWMiniPosSettingsResponse[size];
        }
    };

    public PWMiniPosSettingsResponse() {

    }

    /**
     * Reads back in the exact order writeToParcel writes: APIKey, CompanyName, MiniPOSAppVersion,
     * MobileDeviceID, ReaderBTDevice, ReaderType, PrinterBTDevice, PrinterType, TerminalDeviceID.
     * Swapping two lines here would silently move values between fields.
     */
    protected PWMiniPosSettingsResponse(Parcel in) {
        APIKey = in.readString();
        CompanyName = in.readString();
        MiniPOSAppVersion = in.readString();
        MobileDeviceID = in.readString();
        ReaderBTDevice = in.readString();
        ReaderType = in.readString();
        PrinterBTDevice = in.readString();
        PrinterType = in.readString();
        TerminalDeviceID = in.readString();
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(APIKey);
        dest.writeString(CompanyName);
        dest.writeString(MiniPOSAppVersion);
        dest.writeString(MobileDeviceID);
        dest.writeString(ReaderBTDevice);
        dest.writeString(ReaderType);
        dest.writeString(PrinterBTDevice);
        dest.writeString(PrinterType);
        dest.writeString(TerminalDeviceID);
    }
}
