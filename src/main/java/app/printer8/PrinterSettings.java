package app.printer8;

/**
 * Commands are hex strings for EscPosCommands. useCzechCodepage adds codepageCommand at init and
 * letter mapping in encodeText.
 */
public class PrinterSettings
{
  public boolean useCzechCodepage;
  public String initCommand;
  public String drawerCommand;
  public String cutCommand;
  public String codepageCommand;

  public PrinterSettings()
  {
    this.useCzechCodepage = true;
    this.initCommand = "1b401b2100"; // Initialize and select character font A.
    this.drawerCommand = "1b70003232";
    this.cutCommand = "1b69"; // Partial cut.
    this.codepageCommand = "1b7412"; // CZ,SK
  }
}
