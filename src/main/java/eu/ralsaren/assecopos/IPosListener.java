/*
 * Callbacks that receive each decoded error, hold or response message.
 */
package eu.ralsaren.assecopos;

public interface IPosListener {

    void posMessage(PosError error);

    void posMessage(PosHold hold);

    void posMessage(PosResponse response);

}
