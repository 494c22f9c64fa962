package oracle.pg.common;

/**
 * Stand-in for the Oracle graph library's unchecked exception.
 */
public class OraclePropertyGraphException extends RuntimeException {

  public OraclePropertyGraphException(String message, Throwable cause) {
    super(message, cause);
  }

}
