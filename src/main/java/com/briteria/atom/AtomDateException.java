/*
 * Checked exception that carries a message, an underlying cause, or both, passing each straight to
 * Exception.
 */
package com.briteria.atom;

public class AtomDateException extends Exception
{

  public AtomDateException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public AtomDateException(String message)
  {
    super(message);
  }

  /**
   * With only a cause, Exception derives the message from the cause's toString, or null.
   */
  public AtomDateException(Throwable cause)
  {
    super(cause);
  }

}
