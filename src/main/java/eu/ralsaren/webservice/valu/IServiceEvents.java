package eu.ralsaren.webservice.valu;

import eu.ralsaren.webservice.moneta.OperationResult;

/**
 * Told on the UI thread when an asynchronous service call starts and when it has completed
 * (result or exception in the OperationResult).
 */
public interface IServiceEvents {
    void Starting();

    void Completed(OperationResult result);
}
