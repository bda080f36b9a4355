/*
 * Checked exception whose message is meant to be shown directly to the user.
 */
package kz.gov.quaberex.cms.exception;

public class ClientException extends Exception {

  public ClientException() {
    super();
  }

  public ClientException(String msg) {
    super(msg);
  }
}
