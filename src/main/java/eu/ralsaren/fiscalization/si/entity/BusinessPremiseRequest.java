/*
 * Pairs a business premise with the inherited header as one request; the no-argument constructor
 * leaves both null for later assignment.
 */
package eu.ralsaren.fiscalization.si.entity;

public class BusinessPremiseRequest extends FiscalizationRequest {

    public BusinessPremise BusinessPremise;

    public BusinessPremiseRequest() {}

    public BusinessPremiseRequest(BusinessPremise businessPremise, Header header) {
        this.BusinessPremise = businessPremise;
        this.Header = header;
    }
}
