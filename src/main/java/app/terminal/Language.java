/*
 * Terminal display languages, each paired with a two-digit code from 00 to 15, where 00 leaves the
 * choice to the terminal's own default language.
 */
package app.terminal;

/*
     Language
    00	Default Terminal Language
    01	Macedonian
    02	Serbian
    03	English
    04	Romanian
    05	Montengro
    06	Bosnia&Herzegovina
    07	Croatian
    08	Slovene
    09	Albanian
    10	Bulgarian
    11	French
    12	Slovak
    13	German
    14	Italian
    15	Spanish
 */

public enum Language {
    DEFAULT             ("00",  "Default Terminal Language"),
    MACEDONIAN          ("01",  "Macedonian"),
    SERBIAN             ("02",  "Serbian"),
    ENGLISH             ("03",  "English"),
    ROMANIAN            ("04",  "Romanian"),
    MONTENGRO           ("05",  "Montengro"),
    BOSNIA_HERZEGOVINA  ("06",  "Bosnia&Herzegovina"),
    CROATIAN            ("07",  "Croatian"),
    SLOVENE             ("08",  "Slovene"),
    ALBANIAN            ("09",  "Albanian"),
    BULGARIAN           ("10",  "Bulgarian"),
    FRENCH              ("11",  "French"),
    SLOVAK              ("12",  "Slovak"),
    GERMAN              ("13",  "German"),
    ITALIAN             ("14",  "Italian"),
    SPANISH             ("15",  "Spanish");

    private String code;

    /**
     * Only the code is stored, so the description passed in cannot be read back from the constant.
     */
    private Language(String code, String description) {
        this.code = code;
    }

    /**
     * The code keeps its leading zero as text, so ENGLISH gives 03, not 3. No reverse lookup
     * exists in this enum, so turning a received code back into a constant needs a scan of
     * values().
     */
    public String getCode() {
        return code;
    }
}
