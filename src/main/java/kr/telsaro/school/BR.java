/*
 * Holds the generated data-binding field ids; only _all, id 0, exists.
 */
package kr.telsaro.school;

public class BR {
  public static final int _all = 0;
}
