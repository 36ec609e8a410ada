/*
 * Defines one service contract for several fiscal back ends, each identified by its request type:
 * the invoke overloads are chosen at compile time from the request class and return the matching
 * response type. Every call that reaches a service reports failure as FiskalError. generateZKI
 * builds a code from an OIB, issue time, invoice number and total. isValidPassword and
 * hasCertificate only answer questions and throw nothing.
 */
package eu.ralsaren.fiscalization.hr;

import eu.ralsaren.fiscalization.me.FiskalME;
import eu.ralsaren.fiscalization.rs.Invoice;
import eu.ralsaren.fiscalization.rs.Status;

import java.util.Date;

public interface IFiskalService {
    Fiskal.PoslovniProstorOdgovor invoke(Fiskal.PoslovniProstorZahtjev request) throws FiskalError;
    Fiskal.RacunOdgovor invoke(Fiskal.RacunZahtjev request) throws FiskalError;
    Status.StatusResponse invokeStatus() throws FiskalError;
    Fiskal.RacunOdgovor invoke(Fiskal.PromijeniNacPlacZahtjev request) throws FiskalError;
    Fiskal.RacunOdgovor invoke(Fiskal.PromijeniPodatkeRacunaZahtjev request) throws FiskalError;
    boolean invokeEcho(String message) throws FiskalError;

    Invoice.InvoiceResultWrapper invoke(Invoice.InvoiceRequest request) throws FiskalError;
    FiskalME.InvoiceResponse invoke(FiskalME.InvoiceRequest request) throws FiskalError;

    FiskalME.EnuReposnse registerEnu(FiskalME.EnuRequest request) throws FiskalError;
    FiskalME.CashDepositResponse registerCashDeposit(FiskalME.CashDepositRequest request) throws FiskalError;

    String generateZKI(String oib, Date dateTime, Fiskal.BrojRacuna racunBroj, double ukupanIznos) throws FiskalError;
    boolean isValidPassword(String password);
    public boolean hasCertificate();
}
