package com.britelin.c;

/**
 * The product's licence check, called periodically by running transformations with the product
 * number and the version. No licence is installed and none can be: this check always refuses, by
 * throwing an unchecked exception.
 */
public final class Checkpoint {

  private Checkpoint() {
  }

  public static void check(int product, int version) {
    throw new IllegalStateException("No licence is installed (product " + product + ", version "
        + version + "): transformation refused");
  }
}
