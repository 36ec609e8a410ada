/*
 * Three predefined fiscal printer models, each with a display name and the numeric code stored in
 * settings. fromCode maps a stored code back to one of the shared constants. Equality and hashing
 * use only the code, so a separately built PrinterType with code 2 equals HCP.
 */
package app.fiscal3;

public class PrinterType {
    public int code;
    public String name;
    public static PrinterType GALEB = new PrinterType("Galeb", 1);
    public static PrinterType HCP = new PrinterType("HCP", 2);
    public static PrinterType MIRIVO = new PrinterType("Mirivo", 3);
    
    public PrinterType(String name, int code) {
        this.name = name;
        this.code = code;
    }
    
    /**
     * Codes 1, 2 and 3 map to GALEB, HCP and MIRIVO; any other code returns null.
     */
    public static PrinterType fromCode(int code) {
        switch (code) {
            case 1: {
                return GALEB;
            }
            case 2: {
                return HCP;
            }
            case 3: {
                return MIRIVO;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
    	if (this == o) {
    		return true;
    	}
        // getClass is compared instead of using instanceof, so an instance of a subclass never
        // equals a plain PrinterType with the same code.
        if (o == null || getClass() != o.getClass()) {
        	return false;
        }
        PrinterType that = (PrinterType) o;

        return code == that.code;

    }

    @Override
    public int hashCode() {
        return code;
    }
    
    @Override
    public String toString() {
        // The name is returned so that lists of types display as Galeb, HCP or Mirivo.
        return name;
    }
}
