/*
 * Common type for decoded terminal messages, exposing each one's MessageType.
 */
package eu.ralsaren.assecopos;

import eu.ralsaren.assecopos.enums.MessageType;

public interface IPosCommand {

    MessageType getCommandType();

}
