package app.mode;


import eu.ralsaren.pantheonra.enums.INamed;
import java.util.HashMap;

/**
 * Very simple enum to encapsulate the possible license types
 */
public enum LicenseType implements INamed {
  
    RA("PARA","RA"),
    RC("PARC","RC"),
    DEMO("DEMO","Demo");

    /** brief code for the given license type */
    private String code;
    /** Display name */
    private String displayName;

    /** Map of the enum from codes */
    private static HashMap<String,LicenseType> byCode=new HashMap<>();

    static{
      //generate the byCode map for easier obtaining from code
      for (int i = 0; i < LicenseType.values().length; i++) {
        // Enum constants are built before this block runs, so values() is complete here. Keys are
        // the codes, not the display names.
        byCode.put(LicenseType.values()[i].code,LicenseType.values()[i]);
      }
    }

    LicenseType(String code, String dname){
      this.code=code;
      this.displayName=dname;
    }

    /**
     * Retrieves a license type based on the given coded value
     * @param code text
     * @return LicenseType object. If a string is not matched, null is returned
     */
    public static LicenseType fromCode(String code){
      // Matches codes only: fromCode("PARA") gives RA, while fromCode("RA") or a null code gives
      // null.
      return byCode.get(code);
    }

    /**
     * Getter for the code for this license type
     * @return brief code
     */
    @Override
    public String getCode() {
      return code;
    }

    @Override
    public String getName() {
      return displayName;
    }

    /**
     * Getter for the display (pretty) name of the coded value
     * @return display name
     */
    public String toString() {
      // Returns the display name, so use name() or getCode() where a stable key is needed.
      return displayName;
    }

}
