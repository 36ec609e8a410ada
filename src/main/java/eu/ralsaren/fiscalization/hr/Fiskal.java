package eu.ralsaren.fiscalization.hr;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

/**
 * Request and response types of the Croatian fiscalization service (CIS, namespace
 * http://www.apis-it.hr/fin/2012/types/f73). Responses collect the service's errors as Greska
 * entries instead of throwing.
 */
public class Fiskal {

    /** Payment method on an invoice (NacinPlac). */
    public enum NacinPlacanja {
        GOTOVINA("G"),
        KARTICA("K"),
        CEK("C"),
        TRANSAKCIJSKI_RACUN("T"),
        OSTALO("O");

        private final String code;

        NacinPlacanja(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** Whether invoice numbers run per business premise or per register (OznSlijed). */
    public enum OznakaSlijeda {
        NIVO_POSLOVNOG_PROSTORA("P"),
        NIVO_NAPLATNI_UREDJAJ("N");

        private final String code;

        OznakaSlijeda(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** Message header: a new message id (UUID) and the time the message is made. */
    public static class Zaglavlje {
        public String idPoruke;
        public Date datumVrijeme;

        public Zaglavlje() {
            this(UUID.randomUUID().toString(), new Date());
        }

        public Zaglavlje(String idPoruke, Date datumVrijeme) {
            this.idPoruke = idPoruke;
            this.datumVrijeme = datumVrijeme;
        }
    }

    /** One error returned by the service. */
    public static class Greska {
        public String sifraGreske;
        public String porukaGreske;

        public Greska(String sifraGreske, String porukaGreske) {
            this.sifraGreske = sifraGreske;
            this.porukaGreske = porukaGreske;
        }

        @Override
        public String toString() {
            return sifraGreske + ": " + porukaGreske;
        }
    }

    /** Base of every request: a fresh header. */
    public abstract static class Zahtjev {
        public Zaglavlje zaglavlje = new Zaglavlje();
    }

    /** Base of every response: the service's header, errors and the raw XML sent and received. */
    public abstract static class Odgovor {
        public Zaglavlje zaglavlje = new Zaglavlje(null, null);
        public Greska[] greske;
        public String rawRequest;
        public String rawResponse;

        public boolean error() {
            return greske != null && greske.length > 0;
        }

        public void addGreska(String sifraGreske, String porukaGreske) {
            Greska greska = new Greska(sifraGreske == null ? null : sifraGreske.trim(),
                    porukaGreske == null ? null : porukaGreske.trim());
            if (greske == null) {
                greske = new Greska[]{greska};
            } else {
                greske = Arrays.copyOf(greske, greske.length + 1);
                greske[greske.length - 1] = greska;
            }
        }

        public Greska getGreska() {
            return greske != null && greske.length > 0 ? greske[0] : null;
        }
    }

    /** Invoice number: sequential number, business premise label, register number. */
    public static class BrojRacuna {
        public long brOznRac;
        public String oznPosPr;
        public int oznNapUr;

        public BrojRacuna(long brOznRac, String oznPosPr, int oznNapUr) {
            this.brOznRac = brOznRac;
            this.oznPosPr = oznPosPr;
            this.oznNapUr = oznNapUr;
        }
    }

    /** One tax line: rate in percent, base and amount (optional name for other taxes). */
    public static class Porez {
        public String naziv;
        public double stopa;
        public double osnovica;
        public double iznos;

        public Porez(double stopa, double osnovica, double iznos) {
            this.stopa = stopa;
            this.osnovica = osnovica;
            this.iznos = iznos;
        }

        public Porez(String naziv, double stopa, double osnovica, double iznos) {
            this(stopa, osnovica, iznos);
            this.naziv = naziv;
        }
    }

    /** A fee (e.g. bottle deposit) with its name. */
    public static class Naknada {
        public String nazivNaknade;
        public double iznosNaknade;

        public Naknada(double iznosNaknade, String nazivNaknade) {
            this.iznosNaknade = iznosNaknade;
            this.nazivNaknade = nazivNaknade;
        }
    }

    /** Invoice data (Racun). */
    public static class Racun {
        public String oib;
        public boolean uSustavuPdv;
        public Date datumVrijeme;
        public OznakaSlijeda oznakaSlijeda;
        public BrojRacuna brojRacuna;
        public Porez[] pdv;
        public Porez[] pnp;
        public Porez[] ostaliPorezi;
        public Double iznosOslobodjenjaPdv;
        public Double iznosMarza;
        public Double iznosNePodlijezeOporezivanju;
        public Naknada[] naknade;
        public double iznosUkupno;
        public NacinPlacanja nacinPlacanja;
        public String oibOperatera;
        public String zastitniKod;
        public boolean naknadnaDostava;
        public String paragonBrojRacuna;
        public String specificnaNamjena;
        public String oibPrimatelja;
        /** New payment method for a change request (PromijeniNacPlac / PromijeniPodatkeRacuna). */
        public NacinPlacanja promijenjeniNacinPlacanja;
        /** New buyer OIB for a data change request. */
        public String promijenjeniOibPrimatelja;
    }

    public static class RacunZahtjev extends Zahtjev {
        public Racun racun;

        public RacunZahtjev(Racun racun) {
            this.racun = racun;
        }
    }

    /** Change of the payment method of an already fiscalized invoice. */
    public static class PromijeniNacPlacZahtjev extends Zahtjev {
        public Racun racun;

        public PromijeniNacPlacZahtjev(Racun racun) {
            this.racun = racun;
        }
    }

    /** Change of payment method and/or buyer OIB of an already fiscalized invoice. */
    public static class PromijeniPodatkeRacunaZahtjev extends Zahtjev {
        public Racun racun;

        public PromijeniPodatkeRacunaZahtjev(Racun racun) {
            this.racun = racun;
        }
    }

    public static class RacunOdgovor extends Odgovor {
        public String jir;
    }

    public static class Adresa {
        public String ulica;
        public Integer kucniBroj;
        public String kucniBrojDodatak;
        public Integer brojPoste;
        public String naselje;
        public String opcina;
    }

    /** Either addresses or a description of another kind of premise. */
    public static class AdresniPodatak {
        public Adresa[] adrese;
        public String ostaliTipoviPP;
    }

    /** Business premise data (PoslovniProstor). */
    public static class PoslovniProstor {
        public String oib;
        public String oznakaPoslovnogProstora;
        public AdresniPodatak adresniPodatak;
        public String radnoVrijeme;
        public Date datumPocetkaPrimjene;
        public String oznakaZatvaranja;
        public String specNamjOibIzradjivaca;
    }

    public static class PoslovniProstorZahtjev extends Zahtjev {
        public PoslovniProstor poslovniProstor;

        public PoslovniProstorZahtjev(PoslovniProstor poslovniProstor) {
            this.poslovniProstor = poslovniProstor;
        }
    }

    public static class PoslovniProstorOdgovor extends Odgovor {
    }
}
