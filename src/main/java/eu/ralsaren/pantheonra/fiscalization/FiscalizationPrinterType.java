/*
 * Names the supported fiscal printer models as three shared instances, each with a display name
 * and numeric id. GetFromId maps a stored id back to its instance (1 galeb, 2 hcp, 3 mirivo) and
 * returns null for any other value.
 */
package eu.ralsaren.pantheonra.fiscalization;

public class FiscalizationPrinterType {

	public static FiscalizationPrinterType galeb = new FiscalizationPrinterType("Galeb", 1);
	public static FiscalizationPrinterType hcp = new FiscalizationPrinterType("HCP", 2);
	public static FiscalizationPrinterType mirivo = new FiscalizationPrinterType("Mirivo", 3);
	public String name;
	public int id;

	public FiscalizationPrinterType(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public static FiscalizationPrinterType GetFromId(int id) {
		switch (id) {
			case 1:
				return FiscalizationPrinterType.galeb;
			case 2:
				return FiscalizationPrinterType.hcp;
			case 3:
				return FiscalizationPrinterType.mirivo;
		}
		return null;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FiscalizationPrinterType that = (FiscalizationPrinterType) o;

		// Only the id counts, so new FiscalizationPrinterType("X", 1) equals galeb.
		return id == that.id;

	}

	@Override
	public int hashCode() {
		return id;
	}
}
