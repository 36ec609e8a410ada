package eu.ralsaren.fiscalization.si.entity;

/**
 * Base of the FURS requests (invoice, sales-book invoice, business premise): carries the Header.
 */
public class FiscalizationRequest {
    public Header Header;
}
