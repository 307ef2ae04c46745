package com.ixvetro.utils;

import java.io.IOException;

/**
 * Thrown when an object cannot produce its output, for example when signing fails.
 */
public class OutputGenerationException extends IOException {

  public OutputGenerationException(String msg) {
    super(msg);
  }
}
