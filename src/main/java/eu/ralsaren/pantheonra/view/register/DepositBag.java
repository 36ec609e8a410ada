/*
 * Mutable holder that CashDepositRegisterTask passes from its background step to its UI step and
 * listener. It holds the fiscal request and response plus separate slots for registration,
 * fiscal-service and print errors.
 */
package eu.ralsaren.pantheonra.view.register;

import eu.ralsaren.fiscalization.hr.FiskalError;
import eu.ralsaren.fiscalization.me.FiskalME;
import eu.ralsaren.pantheonra.PantheonError;

public class DepositBag {

    /** DTO that carries info that we got or appended on registration **/
    public FiskalME.CashDepositRequest cashDepositRequest;
    public FiskalME.CashDepositResponse cashDepositResponse;
    
    /** Error controll **/
    public PantheonError error;
    public FiskalError fiskalError;
    public PantheonError printError;
    
    public DepositBag(FiskalME.CashDepositRequest req, FiskalME.CashDepositResponse response){
        cashDepositRequest = req;
        cashDepositResponse = response;
    }
}
