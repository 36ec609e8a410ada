/*
 * Callbacks for a request's start, its result or exception, and its end.
 */
package eu.ralsaren.webservice.compreg;

public interface IWsdl2CodeEvents
  {
  void Wsdl2CodeStartedRequest();
  void Wsdl2CodeFinished(String methodName, Object data);
  void Wsdl2CodeEndedRequest();
  void Wsdl2CodeFinishedWithException(Exception ex);
  }
