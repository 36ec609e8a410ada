/*
 * Describes a printer model by display name and numeric code, with shared instances for codes 1 to
 * 3. fromCode maps a code to its instance or null. equals and hashCode use only the code, so a
 * separately built model with code 2 equals HCP whatever its name.
 */
package app.fiscal;

public class PrinterModel {
    public static PrinterModel GALEB = new PrinterModel("Galeb", 1);
    public static PrinterModel HCP = new PrinterModel("HCP", 2);
    public static PrinterModel MIRIVO = new PrinterModel("Mirivo", 3);

    public String displayName;
    public int code;

    public PrinterModel(String displayName, int code) {
        this.displayName = displayName;
        this.code = code;
    }

    public static PrinterModel fromCode(int code) {
        switch (code) {
            case 1:
                return GALEB;
            case 2:
                return HCP;
            case 3:
                return MIRIVO;
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PrinterModel that = (PrinterModel) o;

        return code == that.code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
