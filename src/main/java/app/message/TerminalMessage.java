package app.message;

/**
 * A message exchanged with the card terminal: a request, a response, a hold or an error message.
 */
public interface TerminalMessage {
}
