package eu.ralsaren.fiscalization.si.entity;

import java.util.Date;

/**
 * Header of every FURS request and response: message id (UUID) and time of the message.
 */
public class Header {
    public String MessageID;
    public Date DateTime;
}
