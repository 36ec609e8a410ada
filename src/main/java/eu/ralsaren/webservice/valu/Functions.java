package eu.ralsaren.webservice.valu;

/**
 * Function types used by the generated service clients (Valu, Moneta).
 */
public class Functions {

    /** A call that returns a T or fails. */
    public interface IFunc<T> {
        T Func() throws Exception;
    }

    /** A call without a result. */
    public interface IAction {
        void Action() throws Exception;
    }
}
